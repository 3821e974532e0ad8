/*
 * Carries one capture session operation for a capture agent. The two constructors fill different
 * fields. The first sets the type, the addresses and the session id, and leaves mode, file name,
 * port and user null. The second sets the type, session id and operation details, and leaves both
 * addresses null until setSwitchIP and setDestIP are called. Only the type and the session id are
 * final.
 */
package com.hp.mvisor.misc.agent;

import com.hp.api.Id;
import com.hp.mvisor.common.config.MonitorMode;
import com.hp.mvisor.misc.admin.OperatorDTO;
import com.hp.mvisor.misc.config.SessionId;

import java.util.UUID;

/** An operation on a capture session, to be sent to a capture agent. */
public class AgentMsg {

    private final AgentMsgType type;
    private final Id<SessionId, UUID> sessionId;
    private MonitorMode mode;
    private String fileName;
    /**
     * A boxed Integer that stays null when the address constructor is used.
     */
    private Integer udpPort;
    private OperatorDTO user;
    private String switchIP;
    private String destIP;

    /**
     * Mode, file name, UDP port and user stay null with this constructor.
     */
    public AgentMsg(AgentMsgType type, String switchIP, String destIP, Id<SessionId, UUID> sessionId) {
        this.type = type;
        this.switchIP = switchIP;
        this.destIP = destIP;
        this.sessionId = sessionId;
    }

    /**
     * The switch and destination addresses stay null with this constructor unless they are set
     * afterwards.
     */
    public AgentMsg(AgentMsgType type, MonitorMode mode, String fileName, Integer udpPort,
                    Id<SessionId, UUID> sessionId, OperatorDTO user) {
        this.type = type;
        this.mode = mode;
        this.fileName = fileName;
        this.udpPort = udpPort;
        this.sessionId = sessionId;
        this.user = user;
    }

    public AgentMsgType type() { return type; }

    public Id<SessionId, UUID> sessionId() { return sessionId; }

    public MonitorMode mode() { return mode; }

    public String fileName() { return fileName; }

    public Integer udpPort() { return udpPort; }

    public OperatorDTO user() { return user; }

    public String switchIP() { return switchIP; }

    /**
     * These setters let a message built with the second constructor also carry addresses; they
     * overwrite any values set by the first constructor.
     */
    public void setSwitchIP(String switchIP) { this.switchIP = switchIP; }

    public String destIP() { return destIP; }

    public void setDestIP(String destIP) { this.destIP = destIP; }

    @Override
    public String toString() {
        // Fields that are not set print as "null", which shows which constructor built the
        // message.
        return "{AgentMsg: " + type + ", session=" + sessionId + ", mode=" + mode + ", file=" + fileName
                + ", udpPort=" + udpPort + ", user=" + user + ", switch=" + switchIP + ", dest=" + destIP + "}";
    }
}
