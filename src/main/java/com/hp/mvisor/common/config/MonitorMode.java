package com.hp.mvisor.common.config;

/** How a capture session captures: live to a UDP sink, to a file, or scheduled to a file. */
public enum MonitorMode {
    LIVE, OFFLINE, SCHEDULE
}
