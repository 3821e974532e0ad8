/*
 * Provides one logger per constant, named "mvisor." plus the lowercased constant name; for
 * example, AGENT logs to mvisor.agent.
 */
package com.hp.mvisor.misc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The application's loggers. */
public enum MvisorLog {
    COMMUNICATOR, AGENT;

    private final Logger logger = LoggerFactory.getLogger("mvisor." + name().toLowerCase());

    public Logger getLogger() {
        return logger;
    }
}
