/*
 * Starts a real controller, checks it adds a local agent at a non-loopback controller address and
 * drops an unauthenticated peer on the agent port, then stops it and checks the agent is DOWN and
 * the port closed.
 */
package com.hp.mvisor.adm.agent.impl;

import static com.hp.mvisor.adm.agent.impl.Fixtures.WAIT_MS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.mvisor.misc.agent.Agent;
import com.hp.mvisor.misc.agent.AgentStatus;
import com.hp.sdn.host.Controller;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.Test;

public class ControllerStartTest {

    @Test
    public void startListensAndAddsTheLocalAgentAndStopMarksItDown() throws Exception {
        Controller controller = Controller.start();
        Agent local;
        try {
            local = controller.agentService().getAgent("localAgent");
            assertFalse(local.ip().isLoopback());
            assertTrue(controller.agentService().getControllerIPs().contains(local.ip()));

            // a peer that did no level 1 authentication is accepted, then closed
            try (Socket peer = new Socket(InetAddress.getLoopbackAddress(), AgentCommunicatorConfig.DEF_PORT)) {
                // The timeout turns a socket the controller never closes into a test failure
                // instead of a hang.
                peer.setSoTimeout((int) WAIT_MS);
                assertEquals(-1, peer.getInputStream().read());
            }
        } finally {
            controller.stop();
        }
        // After stop, the agent port refuses connections.
        assertEquals(AgentStatus.DOWN.value(), local.status());
        try (Socket peer = new Socket(InetAddress.getLoopbackAddress(), AgentCommunicatorConfig.DEF_PORT)) {
            fail("still listening");
        } catch (ConnectException expected) {
            // stopped
        }
    }
}
