package com.hp.mvisor.adm.monitor;

/** The capture session (monitor) service of the application. */
public interface MonitorService {
}
