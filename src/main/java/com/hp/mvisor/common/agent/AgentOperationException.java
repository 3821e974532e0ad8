package com.hp.mvisor.common.agent;

/** Raised when an operation on a capture destination fails; the message says why. */
public class AgentOperationException extends Exception {

    public AgentOperationException(String message) {
        super(message);
    }
}
