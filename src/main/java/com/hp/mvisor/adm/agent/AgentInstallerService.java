package com.hp.mvisor.adm.agent;

import java.io.IOException;

/** The agent packages uploaded to the controller, and the local agent's configuration. */
public interface AgentInstallerService {

    /** Path of the capture agent's debian package, or null when none was uploaded. */
    String getAgentDebian();

    /** Folder that holds the AD agent's NVADAgent.zip. */
    String getAbsolutePathForADAgent();

    /** Rewrites the local agent's admip and agentip files with this machine's address. */
    void modifyAgentConfig() throws IOException;
}
