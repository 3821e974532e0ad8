package com.hp.mvisor.common.config;

/** Raised when a capture destination cannot be updated because capture sessions use it. */
public class AgentUpdateConflictException extends Exception {

    public AgentUpdateConflictException() {
        super("capture destination is configured in capture sessions");
    }
}
