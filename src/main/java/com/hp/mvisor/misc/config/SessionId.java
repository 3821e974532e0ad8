package com.hp.mvisor.misc.config;

/** Type of the ids of the capture sessions. */
public final class SessionId {

    private SessionId() {
    }
}
