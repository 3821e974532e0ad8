// Stand-in for the SDN controller's SystemInformationService: called members only.
package com.hp.sdn.adm.system;

import com.hp.sdn.system.SystemInformation;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** The controllers of the team. */
public class SystemInformationService {

    private final List<SystemInformation> systems;

    public SystemInformationService(SystemInformation... systems) {
        this.systems = Arrays.asList(systems);
    }

    public Collection<SystemInformation> getSystems() {
        return systems;
    }
}
