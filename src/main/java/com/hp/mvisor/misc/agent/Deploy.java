package com.hp.mvisor.misc.agent;

import com.hp.util.ip.IpAddress;

/** The SSH login to a destination machine, and the controller address its agent reports to. */
public class Deploy {

    private final String userName;
    private final String password;
    private final IpAddress mvAppIp;

    public Deploy(String userName, String password, IpAddress mvAppIp) {
        this.userName = userName;
        this.password = password;
        this.mvAppIp = mvAppIp;
    }

    public String userName() {
        return userName;
    }

    public String password() {
        return password;
    }

    public IpAddress mvAppIp() {
        return mvAppIp;
    }
}
