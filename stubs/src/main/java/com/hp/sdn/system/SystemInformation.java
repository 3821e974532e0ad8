// Stand-in for the SDN controller's SystemInformation: called members only.
package com.hp.sdn.system;

import com.hp.util.ip.IpAddress;

/** One controller of the team: its role ("leader" or "member") and its address. */
public class SystemInformation {

    private final String role;
    private final IpAddress address;

    public SystemInformation(String role, IpAddress address) {
        this.role = role;
        this.address = address;
    }

    public String role() {
        return role;
    }

    public IpAddress address() {
        return address;
    }
}
