/*
 * Each `upLoadFile` or `executeCommand` call opens its own SSH session through `connect()`, uses
 * one channel, and disconnects the session in `finally`. No session outlives a call. `connect()`
 * reads the port and the known hosts path from system properties on every call. It turns on strict
 * host key checking only when the file already holds a key for the host. JSch, SFTP and I/O
 * failures become an `AgentOperationException` naming the host.
 */
package com.hp.mvisor.misc;

import com.hp.mvisor.common.agent.AgentOperationException;
import com.hp.mvisor.misc.agent.Deploy;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Runs commands and uploads files on a destination machine over SSH, logging
 * in with the password of the {@link Deploy}. The SSH port is 22 unless the
 * system property {@value #PORT_PROPERTY} names another. A destination's host
 * key is kept in the known hosts file (~/.ssh/known_hosts unless the system
 * property {@value #KNOWN_HOSTS_PROPERTY} names another) at the first
 * connection; a different key later is refused.
 */
public class RemoteCommandExecutor implements CommandExecutor {

    public static final String PORT_PROPERTY = "mvisor.ssh.port";
    public static final String KNOWN_HOSTS_PROPERTY = "mvisor.ssh.knownHosts";
    private static final int DEF_PORT = 22;
    /**
     * Bounds both the session connect and each channel connect.
     */
    private static final int TIMEOUT_MS = 30000;

    private final String host;
    private final Deploy deploy;

    public RemoteCommandExecutor(String host, Deploy deploy) {
        this.host = host;
        this.deploy = deploy;
    }

    @Override
    public Deploy deploy() {
        return deploy;
    }

    private Session connect() throws JSchException, IOException {
        // Falls back to 22 when the property is unset or not a number; for example,
        // `-Dmvisor.ssh.port=2222` gives 2222.
        int port = Integer.getInteger(PORT_PROPERTY, DEF_PORT);
        Path knownHosts = Paths.get(System.getProperty(KNOWN_HOSTS_PROPERTY,
                System.getProperty("user.home") + "/.ssh/known_hosts"));
        // Creates the folder and an empty file, so JSch has a file to read and the first host key
        // can be stored in it.
        if (Files.notExists(knownHosts)) {
            Files.createDirectories(knownHosts.getParent());
            Files.createFile(knownHosts);
        }
        JSch jsch = new JSch();
        jsch.setKnownHosts(knownHosts.toString());
        Session session = jsch.getSession(deploy.userName(), host, port);
        session.setPassword(deploy.password());
        // an unknown host's key is added to the file, a known host's key must match it
        String hostName = port == DEF_PORT ? host : "[" + host + "]:" + port;
        // Passing a null key type returns keys of every type for the name; an empty array means
        // the host is unknown.
        boolean known = jsch.getHostKeyRepository().getHostKey(hostName, null).length > 0;
        session.setConfig("StrictHostKeyChecking", known ? "yes" : "no");
        session.connect(TIMEOUT_MS);
        return session;
    }

    @Override
    public boolean upLoadFile(InputStream in, String dir, String fileName) throws AgentOperationException {
        Session session = null;
        try {
            session = connect();
            ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
            sftp.connect(TIMEOUT_MS);
            // `Paths.get` drops a trailing or doubled slash by the controller's path rules, so
            // "/opt/sdn/" becomes "/opt/sdn".
            String folder = Paths.get(dir).toString();
            try {
                sftp.cd(folder);
            } catch (SftpException missing) {
                sftp.mkdir(folder);
                sftp.cd(folder);
            }
            // Written into the folder just entered, under the given name.
            sftp.put(in, fileName);
            sftp.disconnect();
            return true;
        } catch (JSchException | SftpException | IOException e) {
            throw new AgentOperationException("upload of " + fileName + " to " + host + " failed: " + e.getMessage());
        } finally {
            if (session != null) {
                session.disconnect();
            }
        }
    }

    @Override
    public String executeCommand(String command, String input) throws AgentOperationException {
        Session session = null;
        try {
            session = connect();
            ChannelExec exec = (ChannelExec) session.openChannel("exec");
            exec.setCommand(command);
            // Input is required; an empty string gives the command an empty standard input.
            exec.setInputStream(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
            // Taken before `connect` so no output is lost. Only standard output is read, and the
            // read blocks until the command closes the channel.
            InputStream out = exec.getInputStream();
            exec.connect(TIMEOUT_MS);
            String result = new String(out.readAllBytes(), StandardCharsets.UTF_8);
            exec.disconnect();
            return result;
        } catch (JSchException | IOException e) {
            throw new AgentOperationException("command on " + host + " failed: " + e.getMessage());
        } finally {
            if (session != null) {
                session.disconnect();
            }
        }
    }
}
