/*
 * Shared test data and a polling wait for the agent tests: agents with fixed thresholds, offline
 * capture sessions and the loopback addresses they use.
 */
package com.hp.mvisor.adm.agent.impl;

import static org.junit.Assert.assertTrue;

import com.hp.api.Id;
import com.hp.mvisor.common.config.MonitorMode;
import com.hp.mvisor.common.config.MonitorState;
import com.hp.mvisor.misc.agent.AgentStatus;
import com.hp.mvisor.misc.agent.DefaultAgent;
import com.hp.mvisor.misc.agent.DefaultAgentThreshold;
import com.hp.mvisor.misc.config.DefaultMonitorConfig;
import com.hp.mvisor.misc.config.TapSink;
import com.hp.util.ip.IpAddress;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Test data and waiting. */
final class Fixtures {

    /**
     * Upper bound, in milliseconds, for each wait in these tests.
     */
    static final long WAIT_MS = 10000;
    static final IpAddress LOOPBACK = IpAddress.valueOf(InetAddress.getLoopbackAddress());

    private Fixtures() {
    }

    /** Another address of this machine. */
    static IpAddress otherLoopback() throws UnknownHostException {
        return IpAddress.valueOf(InetAddress.getByName("127.0.0.2"));
    }

    static DefaultAgent agent(String name, IpAddress ip, AgentStatus flag) {
        // Every agent gets these seven values, which AgentSessionTest expects back as
        // "10:500:5:6:400:100:90".
        DefaultAgentThreshold thresholds = new DefaultAgentThreshold();
        thresholds.setMaxFiles(10);
        thresholds.setMaxFileSize(500);
        thresholds.setMaxLiveTaps(5);
        thresholds.setMaxOfflineTaps(6);
        thresholds.setRolloverLimit(400);
        thresholds.setSessionInactiveTimeout(100);
        thresholds.setTrafficRateLimit(90);
        DefaultAgent agent = new DefaultAgent();
        agent.setAgntName(name);
        agent.setAgntIp(ip);
        agent.setAgntFlag(flag.value());
        // Status starts at DEPLOYED, and the flag decides managed or unmanaged.
        agent.setAgntStatus(AgentStatus.DEPLOYED.value());
        agent.setAgntThresh(thresholds);
        return agent;
    }

    /** A capture session on the agent, to an offline capture file. */
    static DefaultMonitorConfig session(DefaultAgent agent, MonitorState state) {
        // The sink has no UDP port, and its IP "collector" becomes the destination the agent sees.
        return new DefaultMonitorConfig(Id.valueOf(UUID.randomUUID()), agent.getId().getValue(), MonitorMode.OFFLINE,
                new TapSink("capture.pcap", null, "collector"), state);
    }

    static String id(DefaultMonitorConfig session) {
        return session.getId().getValue().toString();
    }

    /**
     * Polls every 20 ms until the condition holds or WAIT_MS passes. The final assert evaluates
     * the condition once more, so one that turns true right at the deadline passes, and one that
     * stays false fails after about 10 s.
     */
    static void eventually(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + WAIT_MS;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
