/*
 * Carries one capture session's packet, byte and duration counters together with the response
 * status it inherits from ResultFuture. A caller awaits the agent's answer, then reads the
 * counters. Counters set before setStatus are visible to a caller that has returned from await,
 * because the latch's countdown orders those writes before the wake-up.
 */
package com.hp.mvisor.misc.agent;

import com.hp.api.Id;
import com.hp.mvisor.misc.config.SessionId;

import java.util.UUID;

/** Statistics of one capture session, as its capture destination reports them. */
public class MonitorStatistics extends ResultFuture {

    /**
     * Has a setter but no getter, so it is only read by toString.
     */
    private Id<SessionId, UUID> id;
    private long pktsRecvd;
    private long bytesRecvd;
    private int duration;

    public void setId(Id<SessionId, UUID> id) { this.id = id; }

    public long getPktsRecvd() { return pktsRecvd; }

    public void setPktsRecvd(long pktsRecvd) { this.pktsRecvd = pktsRecvd; }

    public long getBytesRecvd() { return bytesRecvd; }

    public void setBytesRecvd(long bytesRecvd) { this.bytesRecvd = bytesRecvd; }

    /** Seconds the session has been capturing. */
    public int getDuration() { return duration; }

    public void setDuration(int duration) { this.duration = duration; }

    @Override
    public String toString() {
        // Shows PENDING while no response has set a status yet.
        return "{MonitorStatistics: " + id + ", " + getStatus() + ", pkts=" + pktsRecvd + ", bytes=" + bytesRecvd
                + ", duration=" + duration + "}";
    }
}
