/*
 * Implements the event log by writing each entry to the mvisor.eventlog logger, with the area in
 * square brackets in front of the message.
 */
package com.hp.mvisor.adm.service.impl;

import com.hp.mvisor.adm.service.EventService;
import com.hp.mvisor.misc.eventlog.EventLogArea;
import com.hp.mvisor.misc.eventlog.EventLogSeverity;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Posts each event log entry to the application log. */
@Component
@Service
public class EventManager implements EventService {

    private static final Logger log = LoggerFactory.getLogger("mvisor.eventlog");

    @Override
    public void postEventLog(String message, EventLogSeverity severity, EventLogArea area) {
        // Only ERROR severity goes to the error level. Every other severity is logged at info, so
        // severities below ERROR cannot be told apart by log level.
        if (severity == EventLogSeverity.ERROR) {
            log.error("[{}] {}", area, message);
        } else {
            log.info("[{}] {}", area, message);
        }
    }
}
