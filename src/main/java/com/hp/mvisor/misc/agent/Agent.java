package com.hp.mvisor.misc.agent;

import com.hp.util.ip.IpAddress;

/** A capture destination ("agent"). */
public interface Agent {

    IpAddress ip();

    String name();

    /** One of the {@link AgentStatus} values. */
    String status();

    /** {@link AgentStatus#MANAGED} or {@link AgentStatus#UNMANAGED} value. */
    String managed();

    DefaultAgentThreshold thresholds();
}
