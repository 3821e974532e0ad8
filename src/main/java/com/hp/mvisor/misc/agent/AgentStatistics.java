/*
 * Extends ResultFuture, so the statistics object itself is the result of a request to a
 * destination. It holds counts of live and offline sessions, the disk usage, and a list of
 * per-session MonitorStatistics that grows as entries are added.
 */
package com.hp.mvisor.misc.agent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Statistics of a capture destination and of the capture sessions asked for. */
public class AgentStatistics extends ResultFuture {

    /**
     * Set by setName and shown only by toString; the class has no getter for it.
     */
    private String name;
    private int currentLiveSessions;
    private int currentOfflineSessions;
    private int currentDiskUsage;
    /**
     * The copy-on-write list can be read while entries are added. setTapStatistics adds to it and
     * never replaces it, so there is no way to clear it.
     */
    private final List<MonitorStatistics> tapStatistics = new CopyOnWriteArrayList<MonitorStatistics>();

    public void setName(String name) { this.name = name; }

    public int getCurrentLiveSessions() { return currentLiveSessions; }

    public void setCurrentLiveSessions(int count) { this.currentLiveSessions = count; }

    public int getCurrentOfflineSessions() { return currentOfflineSessions; }

    public void setCurrentOfflineSessions(int count) { this.currentOfflineSessions = count; }

    public int getCurrentDiskUsage() { return currentDiskUsage; }

    public void setCurrentDiskUsage(int usage) { this.currentDiskUsage = usage; }

    /**
     * Returns the live list itself, not a copy, so entries added later show up through this
     * reference.
     */
    public List<MonitorStatistics> getTapStatistics() { return tapStatistics; }

    /** Adds the statistics of one more capture session. */
    public void setTapStatistics(MonitorStatistics stats) { tapStatistics.add(stats); }

    @Override
    public String toString() {
        // The per-session statistics are printed through the list's own toString, one element
        // after another.
        return "{AgentStatistics: " + name + ", live=" + currentLiveSessions + ", offline=" + currentOfflineSessions
                + ", disk=" + currentDiskUsage + ", " + tapStatistics + "}";
    }
}
