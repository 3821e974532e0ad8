package com.hp.mvisor.common.agent;

/** Raised when a message cannot be sent to a capture agent. */
public class AgentCommException extends Exception {

    public AgentCommException(String message) {
        super(message);
    }
}
