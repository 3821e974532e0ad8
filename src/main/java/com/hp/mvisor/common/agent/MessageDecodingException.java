package com.hp.mvisor.common.agent;

/** Raised when bytes received from a capture agent do not form a valid message. */
public class MessageDecodingException extends Exception {

    public MessageDecodingException(String message) {
        super(message);
    }
}
