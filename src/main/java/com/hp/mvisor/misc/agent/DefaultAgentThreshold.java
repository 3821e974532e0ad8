/*
 * Holds the seven limits a capture destination applies to its sessions, as plain int fields with
 * one getter and one setter each. No setter checks its value, so zero, negative or huge numbers
 * are stored as given. No unit is attached to any limit here.
 */
package com.hp.mvisor.misc.agent;

/** The limits a capture destination applies to its capture sessions. */
public class DefaultAgentThreshold {

    private int maxFiles;
    private int maxFileSize;
    private int maxLiveTaps;
    private int maxOfflineTaps;
    private int rolloverLimit;
    /**
     * Java starts every field at 0, so a fresh object reports 0 for each limit until its setter
     * runs.
     */
    private int sessionInactiveTimeout;
    private int trafficRateLimit;

    public int getMaxFiles() { return maxFiles; }

    public void setMaxFiles(int maxFiles) { this.maxFiles = maxFiles; }

    public int getMaxFileSize() { return maxFileSize; }

    public void setMaxFileSize(int maxFileSize) { this.maxFileSize = maxFileSize; }

    public int getMaxLiveTaps() { return maxLiveTaps; }

    public void setMaxLiveTaps(int maxLiveTaps) { this.maxLiveTaps = maxLiveTaps; }

    public int getMaxOfflineTaps() { return maxOfflineTaps; }

    public void setMaxOfflineTaps(int maxOfflineTaps) { this.maxOfflineTaps = maxOfflineTaps; }

    public int getRolloverLimit() { return rolloverLimit; }

    public void setRolloverLimit(int rolloverLimit) { this.rolloverLimit = rolloverLimit; }

    public int getSessionInactiveTimeout() { return sessionInactiveTimeout; }

    public void setSessionInactiveTimeout(int timeout) { this.sessionInactiveTimeout = timeout; }

    public int getTrafficRateLimit() { return trafficRateLimit; }

    public void setTrafficRateLimit(int trafficRateLimit) { this.trafficRateLimit = trafficRateLimit; }
}
