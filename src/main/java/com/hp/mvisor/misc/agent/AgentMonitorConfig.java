/*
 * Holds what a destination needs for one capture session: its id, mode, file name, UDP source
 * port, user, and the switch and destination addresses. Every field is fixed at construction
 * except the mode, which setMode can change later.
 */
package com.hp.mvisor.misc.agent;

import com.hp.api.Id;
import com.hp.mvisor.common.config.MonitorMode;
import com.hp.mvisor.misc.admin.OperatorDTO;
import com.hp.mvisor.misc.config.SessionId;

import java.util.UUID;

/** What a capture destination needs to know of a capture session. */
public class AgentMonitorConfig {

    private final Id<SessionId, UUID> sessionId;
    /**
     * The only field that is not final, so the mode read later may differ from the one given to
     * the constructor.
     */
    private MonitorMode mode;
    private final String fileName;
    /**
     * A boxed Integer, so null is a possible value, and unboxing it into an int would throw
     * NullPointerException.
     */
    private final Integer udpSourcePort;
    private final OperatorDTO mvUser;
    /**
     * The switch and destination addresses are kept as Strings, not IpAddress, so nothing here
     * checks their format.
     */
    private final String switchIP;
    private final String destIP;

    public AgentMonitorConfig(Id<SessionId, UUID> sessionId, MonitorMode mode, String fileName,
                              Integer udpSourcePort, OperatorDTO mvUser, String switchIP, String destIP) {
        this.sessionId = sessionId;
        this.mode = mode;
        this.fileName = fileName;
        this.udpSourcePort = udpSourcePort;
        this.mvUser = mvUser;
        this.switchIP = switchIP;
        this.destIP = destIP;
    }

    public Id<SessionId, UUID> sessionId() { return sessionId; }

    public MonitorMode mode() { return mode; }

    public void setMode(MonitorMode mode) { this.mode = mode; }

    public String fileName() { return fileName; }

    public Integer udpSourcePort() { return udpSourcePort; }

    public OperatorDTO mvUser() { return mvUser; }

    public String getSwitchIP() { return switchIP; }

    public String getDestIP() { return destIP; }

    @Override
    public String toString() {
        // The user appears through OperatorDTO.toString, which prints only the name. Fields that
        // are not set print as "null".
        return "{AgentMonitorConfig: session=" + sessionId + ", mode=" + mode + ", file=" + fileName
                + ", udpSourcePort=" + udpSourcePort + ", user=" + mvUser + ", switch=" + switchIP
                + ", dest=" + destIP + "}";
    }
}
