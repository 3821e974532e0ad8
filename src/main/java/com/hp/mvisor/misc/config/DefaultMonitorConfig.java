/*
 * Records one capture session. Its id, the destination's id, its mode and its packet sink are
 * fixed at construction, and only its state can change, through setState. The destination is held
 * as a bare Long id rather than an agent object. toString labels the session as CaptureSession.
 */
package com.hp.mvisor.misc.config;

import com.hp.api.Id;
import com.hp.mvisor.common.config.MonitorConfig;
import com.hp.mvisor.common.config.MonitorMode;
import com.hp.mvisor.common.config.MonitorState;

import java.util.UUID;

/** A stored capture session on one capture destination. */
public class DefaultMonitorConfig implements MonitorConfig {

    private final Id<SessionId, UUID> id;
    /**
     * A boxed Long, so it can be null, and the constructor stores any value without checking it.
     */
    private final Long agentId;
    private final MonitorMode mode;
    private final TapSink tapSink;
    /**
     * This is the only non-final field, so a session keeps its id, destination and sink while its
     * state moves on.
     */
    private MonitorState state;

    public DefaultMonitorConfig(Id<SessionId, UUID> id, Long agentId, MonitorMode mode, TapSink tapSink,
                                MonitorState state) {
        this.id = id;
        this.agentId = agentId;
        this.mode = mode;
        this.tapSink = tapSink;
        this.state = state;
    }

    public Id<SessionId, UUID> getId() { return id; }

    /** Id of the capture destination the session captures to. */
    public Long getAgentId() { return agentId; }

    public MonitorMode mode() { return mode; }

    public TapSink tapSink() { return tapSink; }

    public MonitorState getState() { return state; }

    public void setState(MonitorState state) { this.state = state; }

    @Override
    public String toString() {
        return "{CaptureSession: " + id + ", agent=" + agentId + ", " + mode + ", " + state + "}";
    }
}
