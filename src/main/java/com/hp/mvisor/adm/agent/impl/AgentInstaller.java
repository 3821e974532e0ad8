package com.hp.mvisor.adm.agent.impl;

import com.hp.mvisor.adm.agent.AgentInstallerService;
import com.hp.mvisor.adm.agent.AgentService;
import com.hp.mvisor.misc.MvisorLog;
import com.hp.mvisor.misc.agent.Agent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;

/**
 * The agent packages uploaded to the controller's {@value #SDN_DIR} folder,
 * and the configuration of the agent installed on the controller itself
 * (the local agent) in {@value #AGENT_CONF_DIR}.
 */
@Component
@Service
public class AgentInstaller implements AgentInstallerService {

    private static final Logger log = MvisorLog.AGENT.getLogger();
    private static final String SDN_DIR = "/opt/sdn";
    private static final String AGENT_CONF_DIR = "/opt/sdn/agent/conf";
    private static final String LOCAL_AGENT = "localAgent";

    @Reference(name = "AgentService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_UNARY)
    private volatile AgentService agentService;

    protected void bindAgentService(AgentService service) {
        this.agentService = service;
    }

    protected void unbindAgentService(AgentService service) {
        if (this.agentService == service) {
            this.agentService = null;
        }
    }

    /** The newest debian package uploaded, or null. */
    @Override
    public String getAgentDebian() {
        File[] debs = new File(SDN_DIR).listFiles((dir, name) -> name.endsWith(".deb"));
        if (debs == null || debs.length == 0) {
            return null;
        }
        return Arrays.stream(debs).max(Comparator.comparingLong(File::lastModified)).get().getAbsolutePath();
    }

    @Override
    public String getAbsolutePathForADAgent() {
        return SDN_DIR;
    }

    /** Writes the local agent's address, which is this machine's, as the controller's and the agent's address. */
    @Override
    public void modifyAgentConfig() throws IOException {
        Agent local = agentService.getAgent(LOCAL_AGENT);
        Path conf = Files.createDirectories(Paths.get(AGENT_CONF_DIR));
        Files.write(conf.resolve("admip"), (local.ip() + "\n").getBytes());
        Files.write(conf.resolve("agentip"), (local.ip() + "\n").getBytes());
        log.info("local agent configuration set to {}", local.ip());
    }
}
