/*
 * Carries an agent's IP address and status as an AgentEvent; both are set once in the constructor,
 * and the package-private constructor keeps creation inside this package.
 */
package com.hp.mvisor.adm.agent.impl;

import com.hp.mvisor.adm.agent.AgentEvent;
import com.hp.mvisor.misc.agent.AgentStatus;
import com.hp.util.ip.IpAddress;

public class AgentContext implements AgentEvent {
    
    private AgentStatus status;
    private IpAddress ipAddress;

    AgentContext(IpAddress ipAddress, AgentStatus status){
        this.ipAddress = ipAddress;
        this.status = status;
    }

    @Override
    public IpAddress ipAddress() {
        return ipAddress;
    }

    @Override
    public AgentStatus status() {
        return status;
    }

}
