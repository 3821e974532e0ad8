package com.hp.mvisor.adm.agent;

import com.hp.mvisor.common.agent.AgentCommException;
import com.hp.mvisor.common.agent.MessagingException;
import com.hp.mvisor.misc.agent.Agent;
import com.hp.mvisor.misc.agent.AgentMsg;
import com.hp.mvisor.misc.agent.AgentStatistics;
import com.hp.mvisor.misc.agent.MonitorStatistics;
import com.hp.mvisor.misc.agent.ResultFuture;
import com.hp.util.ip.IpAddress;

import java.util.List;

/**
 * Communication with the capture agents connected to the controller: their
 * authentication and the messages sent to them, each answered through a
 * result future.
 */
public interface AgentCommunicatorService {

    boolean isAgentConnected(IpAddress agentIp);

    /**
     * Level 1 authentication when the passphrase is null, level 2 when it is
     * the passphrase sent to the connected agent.
     */
    boolean authenticateAgent(IpAddress agentIp, String passphrase);

    void removeConnection(IpAddress agentIp);

    ResultFuture sendMsg(Agent agnt, AgentMsg msg) throws AgentCommException;

    ResultFuture sendAdvanceSessionMsg(Agent agnt, AgentMsg msg);

    MonitorStatistics getSingleTapStats(Agent agnt, AgentMsg msg) throws AgentCommException;

    AgentStatistics getMultipleTapStats(Agent agnt, List<AgentMsg> msgs) throws AgentCommException;

    ResultFuture sendConfig(Agent agent) throws AgentCommException, MessagingException;

    ResultFuture syncAgent(Agent agent, AgentMsg agtMsg, String tapState);

    ResultFuture sendPktReqMsg(Agent agnt, AgentMsg msg) throws AgentCommException;

    ResultFuture sendAnalyticsReqMsg(Agent agnt, AgentMsg msg) throws AgentCommException;

    void addListener(CommunicatorListener listener);

    void removeListener(CommunicatorListener listener);
}
