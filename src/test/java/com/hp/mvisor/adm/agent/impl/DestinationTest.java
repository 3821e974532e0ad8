/*
 * Exercises the AgentService calls used to manage capture destinations against a fresh controller
 * per test. Tests put sessions and configs straight into the controller's data store to steer the
 * service's checks. A listener records every AgentEvent. Lookups, adds, updates and removes are
 * then checked by name and by IP, along with the local agent, the uploaded AD agent zip and
 * per-session destination status.
 */
package com.hp.mvisor.adm.agent.impl;

import static com.hp.mvisor.adm.agent.impl.Fixtures.LOOPBACK;
import static com.hp.mvisor.adm.agent.impl.Fixtures.otherLoopback;
import static com.hp.mvisor.adm.agent.impl.Fixtures.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.api.NotFoundException;
import com.hp.mvisor.adm.agent.AgentEvent;
import com.hp.mvisor.adm.agent.AgentService;
import com.hp.mvisor.common.config.AgentUpdateConflictException;
import com.hp.mvisor.common.config.MonitorState;
import com.hp.mvisor.misc.admin.ConfigDTO;
import com.hp.mvisor.misc.admin.DestinationStatusDTO;
import com.hp.mvisor.misc.agent.AgentStatus;
import com.hp.mvisor.misc.agent.DefaultAgent;
import com.hp.mvisor.misc.config.DefaultMonitorConfig;
import com.hp.sdn.host.Controller;
import com.hp.util.ip.IpAddress;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The capture destinations, as the controller's REST layer manages them. */
public class DestinationTest {

    private Controller controller;
    private AgentService service;
    /**
     * The listener is added after Controller.start, so the local agent's own addition is never
     * recorded and event 0 is the test's first add. CopyOnWriteArrayList allows adds from another
     * thread while the test reads.
     */
    private final List<AgentEvent> events = new CopyOnWriteArrayList<AgentEvent>();

    @Before
    public void start() throws Exception {
        controller = Controller.start();
        service = controller.agentService();
        service.addListener(events::add);
    }

    @After
    public void stop() {
        controller.stop();
    }

    private DefaultAgent add(String name, IpAddress ip, AgentStatus flag) {
        return (DefaultAgent) service.add(Fixtures.agent(name, ip, flag));
    }

    @Test
    public void addStoresANewNameOnceAndTellsTheListeners() throws Exception {
        DefaultAgent added = add("dest1", LOOPBACK, AgentStatus.MANAGED);
        assertSame(added, service.getAgent("dest1"));
        assertEquals(1, events.size());
        assertEquals(AgentStatus.ADDED, events.get(0).status());
        assertEquals(LOOPBACK, events.get(0).ipAddress());

        // Adding an existing name keeps the first agent, stores nothing under the new IP and fires
        // no event.
        add("dest1", otherLoopback(), AgentStatus.MANAGED);
        assertSame(added, service.getAgent("dest1"));
        assertNull(service.getAgent(otherLoopback()));
        assertEquals(1, events.size());
    }

    @Test
    public void updateStoresThresholdsAndFlagUnlessTheAgentHasSessions() throws Exception {
        DefaultAgent added = add("dest1", LOOPBACK, AgentStatus.MANAGED);
        DefaultAgent changed = Fixtures.agent("dest1", LOOPBACK, AgentStatus.UNMANAGED);
        changed.thresholds().setMaxFiles(3);
        // With no sessions, an update by name replaces both the thresholds and the managed flag.
        service.update(changed);
        assertEquals(3, service.getAgent("dest1").thresholds().getMaxFiles());
        assertEquals(AgentStatus.UNMANAGED.value(), service.getAgent("dest1").managed());

        // Once a session refers to the agent, an update throws a conflict and the stored flag
        // stays UNMANAGED.
        controller.dataStore().tapConfigs().add(session(added, MonitorState.ACTIVE));
        try {
            service.update(Fixtures.agent("dest1", LOOPBACK, AgentStatus.MANAGED));
            fail("updated an agent with sessions");
        } catch (AgentUpdateConflictException expected) {
            assertEquals(AgentStatus.UNMANAGED.value(), service.getAgent("dest1").managed());
        }
    }

    @Test
    public void removeByIpDeletesAndTellsTheListeners() throws Exception {
        DefaultAgent added = add("dest1", LOOPBACK, AgentStatus.MANAGED);
        // Removal by IP returns the removed agent. Its DELETED event is at index 1, after the
        // ADDED one.
        assertSame(added, service.remove(LOOPBACK));
        assertNull(service.getAgent(LOOPBACK));
        assertEquals(AgentStatus.DELETED, events.get(1).status());
    }

    @Test
    public void removeByNameIsRefusedWhileSessionsUseTheAgent() throws Exception {
        DefaultAgent added = add("dest1", LOOPBACK, AgentStatus.MANAGED);
        controller.dataStore().tapConfigs().add(session(added, MonitorState.CREATED));
        // Removal by name reports a refusal as the returned text, returns null on success and
        // throws NotFoundException once the name is gone.
        assertEquals("Destination is configured in capture session", service.remove("dest1"));
        assertSame(added, service.getAgent("dest1"));

        controller.dataStore().tapConfigs().clear();
        assertNull(service.remove("dest1"));
        assertNull(service.getAgent("dest1"));
        assertEquals(AgentStatus.DELETED, events.get(1).status());
        try {
            service.remove("dest1");
            fail("removed an unknown agent");
        } catch (NotFoundException expected) {
            assertEquals("Destination not found", expected.getMessage());
        }
    }

    @Test
    public void lookUpAgentsTheirSessionsAndTheControllers() throws Exception {
        DefaultAgent managed = add("dest1", LOOPBACK, AgentStatus.MANAGED);
        DefaultAgent unmanaged = add("dest2", otherLoopback(), AgentStatus.UNMANAGED);
        assertSame(managed, service.getAgent(LOOPBACK));
        assertSame(unmanaged, service.getAgent("dest2"));
        assertTrue(service.getAllAgents().containsAll(Arrays.asList(managed, unmanaged)));
        assertSame(managed, service.getManagedAgent(LOOPBACK));
        // getManagedAgent returns null for an UNMANAGED agent, even though it exists.
        assertNull(service.getManagedAgent(otherLoopback()));

        DefaultMonitorConfig mine = session(managed, MonitorState.ACTIVE);
        controller.dataStore().tapConfigs().addAll(Arrays.asList(session(unmanaged, MonitorState.ACTIVE), mine));
        // Only the sessions whose agent id matches are returned.
        assertEquals(Collections.singletonList(mine), service.getMonitorConfigForGivenAgent(managed));

        IpAddress thisMachine = service.getAgent("localAgent").ip();
        // The controller's IP set is exactly the address the local agent was given at start.
        assertEquals(Collections.singleton(thisMachine), service.getControllerIPs());
    }

    @Test
    public void localAgentIsAddedOrRepointedAtThisMachine() throws Exception {
        DefaultAgent local = (DefaultAgent) service.getAgent("localAgent");
        IpAddress thisMachine = local.ip();
        // Repointed and marked ACTIVE, so configureDefaultLocalAgent must restore both the IP and
        // the DEPLOYED status.
        local.setAgntIp(otherLoopback());
        local.setAgntStatus(AgentStatus.ACTIVE.value());

        service.configureDefaultLocalAgent();
        assertEquals(thisMachine, service.getAgent("localAgent").ip());
        assertEquals(AgentStatus.DEPLOYED.value(), service.getAgent("localAgent").status());
        for (String file : Arrays.asList("admip", "agentip")) {
            assertEquals(thisMachine + "\n", new String(Files.readAllBytes(Paths.get("/opt/sdn/agent/conf", file))));
        }

        // After removal, configureDefaultLocalAgent adds the local agent again at the same
        // address.
        service.remove("localAgent");
        service.configureDefaultLocalAgent();
        assertEquals(thisMachine, service.getAgent("localAgent").ip());
    }

    @Test
    public void adAgentIsThereOnceUploaded() throws Exception {
        File zip = new File("/opt/sdn/NVADAgent.zip");
        // Deleted before and after so the result does not depend on earlier runs.
        zip.delete();
        try {
            assertFalse(service.checkIfADAgentExists());
            assertNull(service.downloadADAgent());
            // Uploading under this name stores the file at the path download then returns.
            assertTrue(service.uploadDebian(new ByteArrayInputStream("zip".getBytes()), "NVADAgent.zip"));
            assertTrue(service.checkIfADAgentExists());
            assertEquals(zip, service.downloadADAgent());
        } finally {
            zip.delete();
        }
    }

    @Test
    public void sessionDestinationsStatusIsReadFromTheSessionsConfig() {
        controller.dataStore().configs().add(new ConfigDTO("sid-2", "[]"));
        // sid-2 has an empty array. sid-1's two entries come back in array order.
        controller.dataStore().configs().add(new ConfigDTO("sid-1",
                "[{\"destination\":\"dest1\",\"status\":\"ACTIVE\"},{\"destination\":\"dest2\",\"status\":\"FAILED\"}]"));
        List<DestinationStatusDTO> statuses = service.getSessionDestnationsStatus("sid-1");
        assertEquals(2, statuses.size());
        assertEquals("dest2", statuses.get(1).getDestination());
        assertEquals("FAILED", statuses.get(1).getStatus());
        // An unknown session id yields an empty list, not null.
        assertTrue(service.getSessionDestnationsStatus("sid-3").isEmpty());
    }
}
