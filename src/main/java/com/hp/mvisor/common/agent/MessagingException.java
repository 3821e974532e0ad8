package com.hp.mvisor.common.agent;

/** Raised when a message to a capture agent could not be sent. */
public class MessagingException extends Exception {

    public MessagingException() {
        super("message to the capture agent could not be sent");
    }
}
