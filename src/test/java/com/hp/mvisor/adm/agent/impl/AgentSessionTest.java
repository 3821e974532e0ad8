/*
 * Runs a controller and a CaptureAgent client against each other on the loopback address and
 * checks how the controller drives a connected agent. Each test gets a fresh controller holding
 * one managed agent at LOOPBACK. connect() performs both authentication steps and waits until the
 * agent is ACTIVE and has received its thresholds. Sessions are either stored before connecting,
 * to test the sync on connect, or started through the AgentService afterwards. Either way, they
 * are read back from the client's session map, keyed by the session id's text.
 */
package com.hp.mvisor.adm.agent.impl;

import static com.hp.mvisor.adm.agent.impl.Fixtures.LOOPBACK;
import static com.hp.mvisor.adm.agent.impl.Fixtures.WAIT_MS;
import static com.hp.mvisor.adm.agent.impl.Fixtures.eventually;
import static com.hp.mvisor.adm.agent.impl.Fixtures.id;
import static com.hp.mvisor.adm.agent.impl.Fixtures.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import captureagent.CaptureAgent;
import cm.hp.mvisor.common.errors.MvErrorCodes;
import com.hp.api.Id;
import com.hp.mvisor.adm.agent.AgentService;
import com.hp.mvisor.common.agent.AgentOperationException;
import com.hp.mvisor.common.config.MonitorMode;
import com.hp.mvisor.common.config.MonitorState;
import com.hp.mvisor.misc.admin.OperatorDTO;
import com.hp.mvisor.misc.agent.AgentMonitorConfig;
import com.hp.mvisor.misc.agent.AgentStatistics;
import com.hp.mvisor.misc.agent.AgentStatus;
import com.hp.mvisor.misc.agent.DefaultAgent;
import com.hp.mvisor.misc.agent.ResultFuture.MsgStatus;
import com.hp.mvisor.misc.config.DefaultMonitorConfig;
import com.hp.mvisor.misc.config.FiltersDTO;
import com.hp.mvisor.misc.config.SessionId;
import com.hp.sdn.host.Controller;

import java.util.Arrays;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A capture agent on this machine's loopback address, connected to the controller. */
public class AgentSessionTest {

    private Controller controller;
    private AgentService service;
    private DefaultAgent agent;
    private CaptureAgent captureAgent;

    @Before
    public void start() throws Exception {
        controller = Controller.start();
        service = controller.agentService();
        agent = (DefaultAgent) service.add(Fixtures.agent("agent1", LOOPBACK, AgentStatus.MANAGED));
    }

    @After
    public void stop() throws Exception {
        if (captureAgent != null) {
            captureAgent.close();
        }
        controller.stop();
    }

    /**
     * The null-passphrase call is the first authentication step, which makes the controller accept
     * the connection. The client then waits up to WAIT_MS for the passphrase the controller sends
     * it. Authenticating with that passphrase turns the agent ACTIVE. Status and thresholds arrive
     * asynchronously, so both are polled rather than checked once.
     */
    private void connect() throws Exception {
        assertTrue(service.authenticate(LOOPBACK, null));
        captureAgent = new CaptureAgent(LOOPBACK.toString(), AgentCommunicatorConfig.DEF_PORT);
        String passphrase = captureAgent.passphrase(WAIT_MS);
        assertNotNull(passphrase);
        assertTrue(service.authenticate(LOOPBACK, passphrase));
        eventually(() -> AgentStatus.ACTIVE.value().equals(agent.status()) && captureAgent.thresholds() != null);
    }

    /**
     * The returned random id is how the test later finds the session on the client.
     */
    private Id<SessionId, UUID> startSession(MonitorMode mode) throws Exception {
        Id<SessionId, UUID> id = Id.valueOf(UUID.randomUUID());
        service.startTap(agent, new AgentMonitorConfig(id, mode, "capture.pcap", 4000, new OperatorDTO("sdn", true),
                null, null));
        return id;
    }

    private CaptureAgent.Session onAgent(Id<SessionId, UUID> id) {
        // The client keys sessions by the UUID's text, the same form Fixtures.id gives.
        return captureAgent.sessions().get(id.getValue().toString());
    }

    @Test
    public void authenticatedAgentTurnsActiveGetsItsConfigAndItsSessionsSynced() throws Exception {
        // Before connecting, two sessions are stored: a FAILED one with an ACTIVE filter on
        // switch-1, and a CREATED one with no filter.
        DefaultMonitorConfig failed = session(agent, MonitorState.FAILED);
        DefaultMonitorConfig created = session(agent, MonitorState.CREATED);
        controller.dataStore().tapConfigs().addAll(Arrays.asList(failed, created));
        controller.dataStore().filters().add(new FiltersDTO(id(failed), "switch-1", MonitorState.ACTIVE.name()));

        connect();
        // These are the seven Fixtures.agent thresholds, joined with colons in the order they are
        // set there: 10 files, size 500, 5 live taps, 6 offline taps, rollover 400, timeout 100
        // and rate limit 90.
        assertEquals("10:500:5:6:400:100:90", captureAgent.thresholds());
        // The failed session is synced and turns ACTIVE in the store. Its switch comes from the
        // filter and its destination from the TapSink's "collector". The CREATED session is not
        // sent.
        eventually(() -> captureAgent.sessions().containsKey(id(failed)));
        assertEquals(MonitorState.ACTIVE, failed.getState());
        CaptureAgent.Session synced = captureAgent.sessions().get(id(failed));
        assertEquals(MonitorState.ACTIVE.name(), synced.state);
        assertEquals("switch-1", synced.switchIp);
        assertEquals("collector", synced.destIp);
        assertFalse(captureAgent.sessions().containsKey(id(created)));
    }

    @Test
    public void wrongPassphraseIsRefused() throws Exception {
        assertTrue(service.authenticate(LOOPBACK, null));
        captureAgent = new CaptureAgent(LOOPBACK.toString(), AgentCommunicatorConfig.DEF_PORT);
        String passphrase = captureAgent.passphrase(WAIT_MS);
        // After one wrong attempt, the right passphrase is refused too.
        assertFalse(service.authenticate(LOOPBACK, "not" + passphrase));
        assertFalse(service.authenticate(LOOPBACK, passphrase));
    }

    @Test
    public void disconnectedAgentTurnsInactiveAndFailsItsActiveSessions() throws Exception {
        DefaultMonitorConfig active = session(agent, MonitorState.ACTIVE);
        DefaultMonitorConfig partial = session(agent, MonitorState.PARTIAL);
        DefaultMonitorConfig created = session(agent, MonitorState.CREATED);
        controller.dataStore().tapConfigs().addAll(Arrays.asList(active, partial, created));
        connect();
        // Only the ACTIVE and PARTIAL sessions reach the agent, hence 2.
        eventually(() -> captureAgent.sessions().size() == 2);

        captureAgent.close();
        // The disconnect fails only the sessions that were running on the agent.
        eventually(() -> AgentStatus.INACTIVE.value().equals(agent.status()));
        eventually(() -> active.getState() == MonitorState.FAILED && partial.getState() == MonitorState.FAILED);
        assertEquals(MonitorState.CREATED, created.getState());
    }

    @Test
    public void reconnectedAgentKeepsItsNewConnectionWhenTheOldOneCloses() throws Exception {
        connect();
        // A second connection from the same address opens while the first is still up, and closing
        // the old one must leave the new one working.
        CaptureAgent old = captureAgent;
        try {
            connect();
        } finally {
            old.close();
        }
        // No close within a second, an ACTIVE status and an accepted session all show the new
        // connection survived.
        assertFalse(captureAgent.awaitClosed(1000));
        assertEquals(AgentStatus.ACTIVE.value(), agent.status());
        startSession(MonitorMode.LIVE);
    }

    @Test
    public void removedAgentIsDisconnected() throws Exception {
        connect();
        service.remove(LOOPBACK);
        assertTrue(captureAgent.awaitClosed(WAIT_MS));
    }

    @Test
    public void sessionsStartStopAndDeleteOnTheAgent() throws Exception {
        connect();
        Id<SessionId, UUID> id = startSession(MonitorMode.SCHEDULE);
        // A SCHEDULE session appears on the agent as OFFLINE.
        assertEquals("ACTIVE", onAgent(id).state);
        assertEquals(MonitorMode.OFFLINE.name(), onAgent(id).mode);
        service.stopTap(agent, id);
        assertEquals("SUSPENDED", onAgent(id).state);
        // deleteTap with false keeps the session in DELETED state, while true removes it from the
        // client.
        service.deleteTap(agent, id, false);
        assertEquals("DELETED", onAgent(id).state);
        service.deleteTap(agent, id, true);
        assertFalse(captureAgent.sessions().containsKey(id.getValue().toString()));
        // An unknown session fails with the INVALID_SESSION code as the exception message.
        try {
            service.stopTap(agent, id);
            fail("stopped an unknown session");
        } catch (AgentOperationException e) {
            assertEquals(MvErrorCodes.INVALID_SESSION, e.getMessage());
        }
    }

    @Test
    public void sessionAndAgentStatistics() throws Exception {
        connect();
        Id<SessionId, UUID> live = startSession(MonitorMode.LIVE);
        Id<SessionId, UUID> offline = startSession(MonitorMode.OFFLINE);
        assertEquals(MsgStatus.SUCCESS, service.getSessionStats(agent, live).getStatus());

        // The stats count one session of each mode and hold one tap entry per id.
        AgentStatistics stats = service.getAgentStats(agent, Arrays.asList(live, offline));
        assertEquals(MsgStatus.SUCCESS, stats.getStatus());
        assertEquals(1, stats.getCurrentLiveSessions());
        assertEquals(1, stats.getCurrentOfflineSessions());
        assertEquals(2, stats.getTapStatistics().size());
    }

    @Test
    public void packetsAnalysisAndAdvanceSessionSync() throws Exception {
        connect();
        Id<SessionId, UUID> id = startSession(MonitorMode.OFFLINE);
        service.getTapPkts(agent, id);
        service.initiatePcapAnanlyse(agent, id);
        // Only the switch and destination are given, and the agent's copy takes both.
        service.syncAdvanceSessionInfo(agent, new AgentMonitorConfig(id, null, null, null, null, "switch-2",
                "collector"));
        assertEquals("switch-2", onAgent(id).switchIp);
        assertEquals("collector", onAgent(id).destIp);
    }

    @Test
    public void updateOfTheConnectedAgentSendsItsConfig() throws Exception {
        connect();
        DefaultAgent changed = Fixtures.agent("agent1", LOOPBACK, AgentStatus.MANAGED);
        // Changing maxFiles to 3 on a connected agent makes the controller resend the thresholds,
        // so the first field becomes 3.
        changed.thresholds().setMaxFiles(3);
        service.update(changed);
        eventually(() -> "3:500:5:6:400:100:90".equals(captureAgent.thresholds()));
    }
}
