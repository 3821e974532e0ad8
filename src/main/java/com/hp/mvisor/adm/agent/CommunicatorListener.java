package com.hp.mvisor.adm.agent;

/** Receives the changes of state of the capture destinations. */
public interface CommunicatorListener {

    void agentContext(AgentEvent context);
}
