package com.hp.mvisor.common.config;

/** State of a capture session. */
public enum MonitorState {
    CREATED, SCHEDULED, ACTIVE, PARTIAL, FAILED
}
