package com.hp.monitor.dao.model;

import com.hp.util.filter.EqualityCondition;

/** Filter of the stored capture sessions, by the id of their capture destination. */
public class MonitorConfigFilter {

    private EqualityCondition agentEqCondition;

    public EqualityCondition getAgentEqCondition() {
        return agentEqCondition;
    }

    public void setAgentEqCondition(EqualityCondition condition) {
        this.agentEqCondition = condition;
    }
}
