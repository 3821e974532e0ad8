package com.hp.monitor.dao.model;

import com.hp.util.filter.EqualityCondition;

/** Filter of the stored capture session filters, by the id of their capture session. */
public class FiltersFilter {

    private EqualityCondition tapConfigEqualityCondition;

    public EqualityCondition getTapConfigEqualityCondition() {
        return tapConfigEqualityCondition;
    }

    public void setTapConfigEqualityCondition(EqualityCondition condition) {
        this.tapConfigEqualityCondition = condition;
    }
}
