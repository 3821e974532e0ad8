package com.hp.mvisor.misc.agent;

import com.hp.api.Id;
import com.hp.util.ip.IpAddress;

/** A stored capture destination. */
public class DefaultAgent implements Agent {

    private Id<Agent, Long> id;
    private String name;
    private IpAddress ip;
    private String status;
    private String managed;
    private DefaultAgentThreshold thresholds;
    private String username;
    private String password;

    /** The id the data store assigned, or null before it is stored. */
    public Id<Agent, Long> getId() {
        return id;
    }

    public void setId(Id<Agent, Long> id) {
        this.id = id;
    }

    @Override
    public IpAddress ip() {
        return ip;
    }

    public void setAgntIp(IpAddress ip) {
        this.ip = ip;
    }

    @Override
    public String name() {
        return name;
    }

    public void setAgntName(String name) {
        this.name = name;
    }

    @Override
    public String status() {
        return status;
    }

    public void setAgntStatus(String status) {
        this.status = status;
    }

    @Override
    public String managed() {
        return managed;
    }

    public void setAgntFlag(String managed) {
        this.managed = managed;
    }

    @Override
    public DefaultAgentThreshold thresholds() {
        return thresholds;
    }

    public void setAgntThresh(DefaultAgentThreshold thresholds) {
        this.thresholds = thresholds;
    }

    /** User name of the SSH login the agent was deployed with. */
    public String username() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /** Encrypted password of the SSH login the agent was deployed with. */
    public String password() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String toString() {
        return "{Agent: " + name + ", ip=" + ip + ", status=" + status + ", " + managed + "}";
    }
}
