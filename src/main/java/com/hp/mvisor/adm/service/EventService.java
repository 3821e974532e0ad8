/*
 * The single entry point for recording an application event with its severity and area.
 */
package com.hp.mvisor.adm.service;

import com.hp.mvisor.misc.eventlog.EventLogArea;
import com.hp.mvisor.misc.eventlog.EventLogSeverity;

/** The application's event log. */
public interface EventService {

    void postEventLog(String message, EventLogSeverity severity, EventLogArea area);
}
