/*
 * Holds the optional name and IP conditions used when querying stored capture destinations. The
 * data store's agent query treats a null condition as unconstrained, so an empty filter selects
 * every agent.
 */
package com.hp.agent.dao.model;

import com.hp.util.filter.EqualityCondition;
import com.hp.util.filter.StringCondition;

/** Filter of the stored capture destinations, by name and by IP address. */
public class AgentFilter {

    private StringCondition agentNameCondition;
    /**
     * This condition is matched against the agent's IP in string form, or against null when the
     * agent has no IP. It is not matched against the IpAddress object.
     */
    private EqualityCondition agentIpCondition;

    public StringCondition getAgentNameCondition() {
        return agentNameCondition;
    }

    public void setAgentNameCondition(StringCondition condition) {
        this.agentNameCondition = condition;
    }

    public EqualityCondition getAgentIpCondition() {
        return agentIpCondition;
    }

    public void setAgentIpCondition(EqualityCondition condition) {
        this.agentIpCondition = condition;
    }

    @Override
    public String toString() {
        // A condition that is not set prints as "null".
        return "{AgentFilter: name=" + agentNameCondition + ",ip=" + agentIpCondition + "}";
    }
}
