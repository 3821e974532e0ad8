package com.hp.mvisor.adm.agent.impl;

import com.hp.mvisor.misc.MvisorLog;
import com.hp.mvisor.misc.agent.msg.ProtocolMessage;
import com.hp.util.TimeUtils;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.PortNumber;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;

/**
 * A connection to an agent, holding its outgoing message buffer, its remote
 * address and its revocation and authentication state.
 * <p>See {@link AgentMessageBuffer}
 */
class AgentConnection {

    private static final Logger log = MvisorLog.COMMUNICATOR.getLogger();

    final AgentMessageBuffer buffer;

    final IpAddress remoteAddress;
    final PortNumber remotePort;

    private boolean connectionRevoked = false;
    private boolean auth = false;

    static final TimeUtils TIME = TimeUtils.getInstance();

    /**
     * If the remote address cannot be read, the connection is still built, with an undetermined
     * IPv4 address and port 0 instead of failing.
     */
    AgentConnection(SocketChannel channel, AgentMessageBuffer buffer) {
        this.buffer = buffer;
        InetSocketAddress sock = null;
        try {
            sock = (InetSocketAddress) channel.getRemoteAddress();
        } catch (IOException e) {
            log.warn("no socket available", e);
        }
        this.remoteAddress =
                sock != null ? IpAddress.valueOf(sock.getAddress()) : IpAddress.UNDETERMINED_IPv4;
        this.remotePort = sock != null ? PortNumber.valueOf(sock.getPort()) : PortNumber.valueOf(0);
    }

    @Override
    public String toString() {
        // Only the address is shown; the port is left out.
        return "{AgentConn: " + remoteAddress + "}";
    }

    /** Discard any messages queued so far . **/
    void close() {
        buffer.discard();
    }

    /** Send a message.  Store it in the buffer; message will
     *  be sent the next time the channel can accept writing.
     *
     * @param message message to queue for sending
     * @throws Exception if failure to send.
     */
    public void send(ProtocolMessage message) throws Exception {
        // Queuing is all that happens here, and an IOException from the buffer is rethrown as a
        // plain Exception.
        try {
            buffer.queue(message);
        } catch (IOException e) {
            throw new Exception("send failed", e);
        }
    }

    /**
     * Revocation is one-way: nothing in this class clears the flag.
     */
    void revokeConnection() {
        connectionRevoked = true;
    }

    boolean revoked() {
        return connectionRevoked;
    }

    /**
     * Used to identify whether an agent has been authenticated.
     *
     * @return {true} if  authenticated, {false} otherwise
     */
    boolean authenticate()
    {
        return auth;
    }

    /**
     * Used to set the authenticated status for an agent.
     *
     * @param auth {true} if  authenticated, {false} otherwise
     */
    void authenticate(boolean auth)
    {
        this.auth = auth;

    }
}
