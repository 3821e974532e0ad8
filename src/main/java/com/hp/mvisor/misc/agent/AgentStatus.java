package com.hp.mvisor.misc.agent;

/** States of a capture destination, and its managed flag. */
public enum AgentStatus {
    ADDED, DEPLOYED, ACTIVE, INACTIVE, DOWN, DELETED, MANAGED, UNMANAGED;

    /** The value stored with the capture destination. */
    public String value() {
        return name();
    }
}
