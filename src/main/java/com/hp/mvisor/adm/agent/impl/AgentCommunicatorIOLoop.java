/*
 * Runs a nonblocking I/O loop for agent connections, handing the IOLoop base a 50 ms timeout and
 * keeping a reference to the communicator. createBuffer wraps each channel in an
 * AgentMessageBuffer tied to this loop and the communicator, and processMessages gives each
 * decoded message back to that buffer in list order.
 */
package com.hp.mvisor.adm.agent.impl;

import com.hp.mvisor.misc.agent.msg.ProtocolMessage;
import com.hp.nbio.IOLoop;
import com.hp.nbio.MessageBuffer;

import java.io.IOException;
import java.nio.channels.ByteChannel;
import java.util.List;

import javax.net.ssl.SSLContext;

public class AgentCommunicatorIOLoop
        extends IOLoop<ProtocolMessage, AgentMessageBuffer> {

    private static final int                   SELECT_TIMEOUT_MS = 50;
    private final AgentCommunicator            communicator;

    AgentCommunicatorIOLoop(AgentCommunicator communicator) throws IOException {
        super(SELECT_TIMEOUT_MS);
        this.communicator = communicator;
    }

    @Override
    protected AgentMessageBuffer createBuffer(ByteChannel ch, SSLContext sslContext) {
        return new AgentMessageBuffer(ch, this, communicator,sslContext);
    }

    /**
     * The cast holds because this loop creates every buffer through createBuffer.
     */
    protected void processMessages(MessageBuffer<ProtocolMessage> buffer, List<ProtocolMessage> messages) {
        AgentMessageBuffer mb = (AgentMessageBuffer)buffer;
        for (ProtocolMessage message : messages)
            mb.processMessage(message);
    }

}
