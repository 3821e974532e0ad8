package com.hp.mvisor.misc.eventlog;

/** Part of the application an event log entry is about. */
public enum EventLogArea {
    DESTINATION, CONFIGURATION
}
