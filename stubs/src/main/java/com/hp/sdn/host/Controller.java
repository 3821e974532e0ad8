// Stand-in for the SDN controller's OSGi runtime (Felix SCR), which hosts this bundle: it creates the components
// and the services they reference, binds each @Reference through its bind method, calls the @Activate methods, and
// the @Deactivate ones on shutdown. Nothing more of the controller is here.
package com.hp.sdn.host;

import com.hp.mvisor.adm.agent.AgentService;
import com.hp.mvisor.adm.agent.impl.AgentCommunicator;
import com.hp.mvisor.adm.agent.impl.AgentInstaller;
import com.hp.mvisor.adm.agent.impl.AgentManager;
import com.hp.mvisor.adm.monitor.MonitorService;
import com.hp.mvisor.adm.service.impl.EventManager;
import com.hp.mvisor.dao.impl.MvDataStore;
import com.hp.sdn.adm.system.SystemInformationService;
import com.hp.sdn.auth.SharedSecret;
import com.hp.sdn.system.SystemInformation;
import com.hp.util.ip.IpAddress;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/** The running components of the agent-management bundle, as the controller wires them. */
public class Controller {

    private final AgentCommunicator communicator = new AgentCommunicator();
    private final AgentManager manager = new AgentManager();
    private final MvDataStore dataStore = new MvDataStore();

    private Controller() {
    }

    /** Starts the components; the controller's REST layer reaches them through what this returns. */
    public static Controller start() throws SocketException {
        Controller controller = new Controller();
        EventManager events = new EventManager();
        AgentInstaller installer = new AgentInstaller();
        SystemInformation leader = new SystemInformation("leader", thisMachine());

        call(controller.communicator, "bindEventService", events);
        call(controller.communicator, "activate");
        call(installer, "bindAgentService", controller.manager);
        call(controller.manager, "bindMvDataStoreService", controller.dataStore);
        call(controller.manager, "bindMvQueryService", controller.dataStore);
        call(controller.manager, "bindEventService", events);
        call(controller.manager, "bindTapService", new MonitorService() { });
        call(controller.manager, "bindSystemInformationService", new SystemInformationService(leader));
        call(controller.manager, "bindAgentInstallerService", installer);
        call(controller.manager, "bindSharedSecret", new SharedSecret());
        call(controller.manager, "bindAgentCommunicatorService", controller.communicator);
        call(controller.manager, "activate");
        call(controller.communicator, "bindAgentService", controller.manager);
        return controller;
    }

    public AgentService agentService() {
        return manager;
    }

    public MvDataStore dataStore() {
        return dataStore;
    }

    /** Deactivates the components, as when the bundle stops. */
    public void stop() {
        call(communicator, "unbindAgentService", manager);
        call(manager, "deactivate");
        call(communicator, "deactivate");
    }

    /** The first IPv4 address of this machine's interfaces that are up, other than loopback, or null. */
    private static IpAddress thisMachine() throws SocketException {
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                if (ni.isUp() && address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    return IpAddress.valueOf(address);
                }
            }
        }
        return null;
    }

    private static void call(Object component, String name, Object... args) {
        for (Class<?> c = component.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        m.invoke(component, args);
                        return;
                    } catch (InvocationTargetException e) {
                        throw new IllegalStateException(name + " failed", e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalStateException("no method " + name + " in " + component.getClass());
    }

    public static void main(String[] args) throws Exception {
        Controller controller = start();
        Runtime.getRuntime().addShutdownHook(new Thread(controller::stop, "controller-shutdown"));
        Thread.currentThread().join();
    }
}
