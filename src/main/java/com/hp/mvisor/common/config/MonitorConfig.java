package com.hp.mvisor.common.config;

/** A capture session's configuration. */
public interface MonitorConfig {
}
