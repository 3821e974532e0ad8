package com.hp.mvisor.adm.agent;

import com.hp.mvisor.misc.agent.AgentStatus;
import com.hp.util.ip.IpAddress;

/** A change of state of the capture destination at an IP address. */
public interface AgentEvent {

    IpAddress ipAddress();

    AgentStatus status();
}
