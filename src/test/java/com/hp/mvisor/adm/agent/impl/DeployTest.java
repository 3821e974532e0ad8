/*
 * Deploys a capture agent to this machine through an in-process SSH server on a free loopback
 * port, checking the stored login, written config files, script permissions and host key. The port
 * and a temporary known_hosts path reach RemoteCommandExecutor through system properties set
 * before the controller starts and cleared afterwards. Each test uploads a package through the
 * AgentService and calls deployAgent. The stored agent's status and the exception message show the
 * result.
 */
package com.hp.mvisor.adm.agent.impl;

import static com.hp.mvisor.adm.agent.impl.Fixtures.LOOPBACK;
import static com.hp.mvisor.adm.agent.impl.Fixtures.otherLoopback;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.mvisor.adm.agent.AgentService;
import com.hp.mvisor.common.agent.AgentOperationException;
import com.hp.mvisor.misc.Crypto;
import com.hp.mvisor.misc.RemoteCommandExecutor;
import com.hp.mvisor.misc.agent.AgentStatus;
import com.hp.mvisor.misc.agent.DefaultAgent;
import com.hp.mvisor.misc.agent.Deploy;
import com.hp.sdn.host.Controller;
import com.hp.util.ip.IpAddress;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Collections;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.InvertedShellWrapper;
import org.apache.sshd.server.shell.ProcessShell;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Deploys to this machine through an SSH server in the test, which runs the commands with bash. */
public class DeployTest {

    /**
     * The SSH server accepts only this password, and the deployed agent must store it encrypted.
     */
    private static final String PASSWORD = "destination password";
    private static final String PACKAGE = "nvagent-deploytest";
    private static final Path CONF = Paths.get("/opt/sdn/agent/conf");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SshServer sshd;
    private Controller controller;
    private AgentService service;
    private Deploy deploy;

    @Before
    public void start() throws Exception {
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost(LOOPBACK.toString());
        // Port 0 lets the server choose a free port, read back below for the executor.
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) -> PASSWORD.equals(password));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // Every exec command runs through bash -c as a local process, so the deploy script really
        // runs on this machine.
        sshd.setCommandFactory((channel, command) ->
                new InvertedShellWrapper(new ProcessShell("bash", "-c", command)));
        sshd.start();
        System.setProperty(RemoteCommandExecutor.PORT_PROPERTY, String.valueOf(sshd.getPort()));
        // Host keys go into the temporary folder, where the success test looks for them.
        System.setProperty(RemoteCommandExecutor.KNOWN_HOSTS_PROPERTY, tmp.getRoot() + "/known_hosts");

        controller = Controller.start();
        service = controller.agentService();
        DefaultAgent agent = Fixtures.agent("dest1", LOOPBACK, AgentStatus.MANAGED);
        // Fixtures.agent sets DEPLOYED, so the status is reset to ADDED, the state of a
        // destination not yet deployed.
        agent.setAgntStatus(AgentStatus.ADDED.value());
        service.add(agent);
        // The first controller IP is this machine's address, as DestinationTest shows the set
        // holds just that.
        deploy = new Deploy("root", PASSWORD, service.getControllerIPs().iterator().next());
    }

    @After
    public void stop() throws Exception {
        controller.stop();
        sshd.stop();
        System.clearProperty(RemoteCommandExecutor.PORT_PROPERTY);
        System.clearProperty(RemoteCommandExecutor.KNOWN_HOSTS_PROPERTY);
        // Removes the uploaded package and purges any installed copy so the next run starts
        // without them. The purge's exit code is not checked.
        Files.deleteIfExists(Paths.get("/opt/sdn", PACKAGE + ".deb"));
        new ProcessBuilder("dpkg", "--purge", PACKAGE).start().waitFor();
    }

    private void uploadPackage(File deb) throws Exception {
        assertTrue(service.uploadDebian(new FileInputStream(deb), PACKAGE + ".deb"));
    }

    @Test
    public void deployInstallsTheAgentAndStoresTheLogin() throws Exception {
        // A minimal package holding only a control file, built with dpkg-deb, which must exit with
        // 0.
        File dir = tmp.newFolder(PACKAGE, "DEBIAN");
        Files.write(dir.toPath().resolve("control"), ("Package: " + PACKAGE + "\nVersion: 1.0\nArchitecture: all\n"
                + "Maintainer: test <test@localhost>\nDescription: capture agent of the deploy test\n").getBytes());
        File deb = new File(tmp.getRoot(), PACKAGE + ".deb");
        assertEquals(0, new ProcessBuilder("dpkg-deb", "--build", dir.getParent(), deb.getPath()).inheritIO()
                .start().waitFor());
        uploadPackage(deb);

        assertTrue(service.deployAgent(LOOPBACK, deploy));
        DefaultAgent deployed = (DefaultAgent) service.getAgent(LOOPBACK);
        assertEquals(AgentStatus.DEPLOYED.value(), deployed.status());
        assertEquals("root", deployed.username());
        assertEquals(PASSWORD, Crypto.decrypt(deployed.password()));
        // admip and agentip each hold one address plus a newline, and the token file contains the
        // decrypted token.
        assertEquals(deploy.mvAppIp() + "\n", new String(Files.readAllBytes(CONF.resolve("admip"))));
        assertEquals(LOOPBACK + "\n", new String(Files.readAllBytes(CONF.resolve("agentip"))));
        assertTrue(new String(Files.readAllBytes(CONF.resolve("token"))).contains(Crypto.decrypt(Crypto.getToken())));
        // only its owner may change the script that runs as root, and the destination's host key is kept
        assertEquals("rwx------", PosixFilePermissions.toString(
                Files.getPosixFilePermissions(Paths.get("/tmp/agentDeb/deployAgent.sh"))));
        // The stored key line begins with the "[host]:port " form that OpenSSH uses for a
        // non-default port.
        assertTrue(new String(Files.readAllBytes(tmp.getRoot().toPath().resolve("known_hosts")))
                .startsWith("[" + LOOPBACK + "]:" + sshd.getPort() + " "));
    }

    @Test
    public void deployFailsWithTheReasonTheScriptGives() throws Exception {
        // Bytes that are not a package make the install step fail. The error names the package
        // path under /tmp/agentDeb, and the status stays ADDED.
        assertTrue(service.uploadDebian(new ByteArrayInputStream("not a package".getBytes()), PACKAGE + ".deb"));
        try {
            service.deployAgent(LOOPBACK, deploy);
            fail("deployed a broken package");
        } catch (AgentOperationException e) {
            assertEquals("Failed to install the agent package /tmp/agentDeb/" + PACKAGE + ".deb", e.getMessage());
        }
        assertEquals(AgentStatus.ADDED.value(), service.getAgent(LOOPBACK).status());
    }

    @Test
    public void deployIsRefusedForAnUnknownDestinationOrController() throws Exception {
        try {
            // otherLoopback was never added, and UNDETERMINED_IPv4 is not among the controller
            // IPs, so each call is refused with its own message.
            service.deployAgent(otherLoopback(), deploy);
            fail("deployed to an unknown destination");
        } catch (AgentOperationException e) {
            assertEquals("Capture destination does not exist", e.getMessage());
        }
        try {
            service.deployAgent(LOOPBACK, new Deploy("root", PASSWORD, IpAddress.UNDETERMINED_IPv4));
            fail("deployed for an unknown controller");
        } catch (AgentOperationException e) {
            assertEquals("Controller does not exist", e.getMessage());
        }
    }
}
