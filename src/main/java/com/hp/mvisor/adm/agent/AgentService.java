/*
 * Declares the operations on capture destinations. These cover adding, updating and removing
 * destinations by IP or by name, looking them up, and acting on their capture sessions: start,
 * stop, delete, fetch packets and statistics, sync and analyse. Deployment, package upload and
 * listener registration are also declared here. Capture session operations identify a session by
 * the agent plus a UUID session id. Several of them declare AgentCommException for a message that
 * could not be sent, and AgentOperationException for an operation the destination failed.
 */
package com.hp.mvisor.adm.agent;

import com.hp.api.Id;
import com.hp.mvisor.common.agent.AgentCommException;
import com.hp.mvisor.common.agent.AgentOperationException;
import com.hp.mvisor.common.config.AgentUpdateConflictException;
import com.hp.mvisor.misc.admin.DestinationStatusDTO;
import com.hp.mvisor.misc.agent.Agent;
import com.hp.mvisor.misc.agent.AgentMonitorConfig;
import com.hp.mvisor.misc.agent.AgentStatistics;
import com.hp.mvisor.misc.agent.Deploy;
import com.hp.mvisor.misc.agent.MonitorStatistics;
import com.hp.mvisor.misc.config.DefaultMonitorConfig;
import com.hp.mvisor.misc.config.SessionId;
import com.hp.util.ip.IpAddress;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Management of the capture destinations ("agents"): their configuration,
 * deployment and capture sessions.
 */
public interface AgentService {

    Agent add(Agent agent);

    /**
     * AgentUpdateConflictException carries the message that the destination is configured in
     * capture sessions, so an update can be refused while sessions still use the destination.
     */
    Agent update(Agent agent) throws AgentUpdateConflictException, AgentOperationException;

    Agent remove(IpAddress agentIp);

    /**
     * Removal by name returns a String, while removal by IP returns the removed Agent.
     */
    String remove(String name);

    Agent getAgent(IpAddress agentIp);

    Agent getAgent(String agentName);

    Set<IpAddress> getControllerIPs();

    Set<Agent> getAllAgents();

    Agent getManagedAgent(IpAddress agentIp);

    void syncAdvanceSessionInfo(Agent a, AgentMonitorConfig rawConfig)
            throws AgentCommException, AgentOperationException;

    void startTap(Agent a, AgentMonitorConfig rawConfig) throws AgentCommException, AgentOperationException;

    void stopTap(Agent a, Id<SessionId, UUID> sessionId) throws AgentCommException, AgentOperationException;

    /**
     * isHard chooses between the two delete forms; the message types include both DELETE_CAPTURE
     * and HARD_DELETE_CAPTURE.
     */
    void deleteTap(Agent a, Id<SessionId, UUID> sessionId, boolean isHard)
            throws AgentCommException, AgentOperationException;

    boolean deployAgent(IpAddress ipAddress, Deploy deploy) throws AgentCommException, AgentOperationException;

    boolean uploadDebian(InputStream in, String filename);

    void getTapPkts(Agent a, Id<SessionId, UUID> sessionId) throws AgentCommException, AgentOperationException;

    /**
     * Only AgentOperationException is declared here and in getAgentStats. The checked
     * AgentCommException cannot propagate from these two methods the way it can from the other
     * session operations.
     */
    MonitorStatistics getSessionStats(Agent a, Id<SessionId, UUID> sessionId) throws AgentOperationException;

    /**
     * Takes a list of session ids; the returned AgentStatistics collects one MonitorStatistics
     * entry for each session that is added to it.
     */
    AgentStatistics getAgentStats(Agent a, List<Id<SessionId, UUID>> sid) throws AgentOperationException;

    /**
     * Matches the signature of AgentCommunicatorService.authenticateAgent, where a null passphrase
     * means level 1 authentication.
     */
    boolean authenticate(IpAddress agentIp, String passphrase);

    /**
     * The session id is a plain String here, unlike the Id<SessionId, UUID> taken by the other
     * session methods.
     */
    List<DestinationStatusDTO> getSessionDestnationsStatus(String sid);

    List<DefaultMonitorConfig> getMonitorConfigForGivenAgent(Agent agent);

    boolean checkIfADAgentExists();

    File downloadADAgent();

    void configureDefaultLocalAgent() throws AgentOperationException;

    void initiatePcapAnanlyse(Agent a, Id<SessionId, UUID> sessionId)
            throws AgentCommException, AgentOperationException;

    void addListener(CommunicatorListener listener);

    void removeListener(CommunicatorListener listener);
}
