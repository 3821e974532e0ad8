package com.hp.agent.dao.model;

/** Keys the stored capture destinations can be sorted by. */
public enum AgentSortKey {
    NAME
}
