package com.hp.mvisor.common.agent;

/** Raised when a message cannot be encoded for a capture agent. */
public class MessageEncodingException extends Exception {

    public MessageEncodingException(String message) {
        super(message);
    }
}
