package com.hp.admin.dao.model;

import com.hp.util.filter.EqualityCondition;

/** Filter of the stored configurations, by their type. */
public class ConfigFilter {

    private EqualityCondition configTypeCondition;

    public EqualityCondition getConfigTypeCondition() {
        return configTypeCondition;
    }

    public void setConfigTypeCondition(EqualityCondition condition) {
        this.configTypeCondition = condition;
    }
}
