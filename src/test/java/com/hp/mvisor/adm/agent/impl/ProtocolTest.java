/*
 * Checks the agent message codec and the controller's handling of agent replies. The codec tests
 * feed hand-built byte buffers to MessageFactory.decodeMessage and check both the result and where
 * the buffer's position ends up, since a reader keeps the unread bytes for its next read. The
 * response tests put a ResultFuture under session id "s1" in AgentCommunicator.resultFutureMap and
 * send it SESSION_RESPONSE messages whose STATUS value has the form "id:code".
 */
package com.hp.mvisor.adm.agent.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import cm.hp.mvisor.common.errors.MvErrorCodes;
import com.hp.api.Id;
import com.hp.mvisor.common.agent.AgentOperationException;
import com.hp.mvisor.common.agent.MessageDecodingException;
import com.hp.mvisor.common.config.MonitorMode;
import com.hp.mvisor.misc.admin.OperatorDTO;
import com.hp.mvisor.misc.agent.AgentMsg;
import com.hp.mvisor.misc.agent.AgentMsgType;
import com.hp.mvisor.misc.agent.AgentStatus;
import com.hp.mvisor.misc.agent.ResultFuture;
import com.hp.mvisor.misc.agent.ResultFuture.MsgStatus;
import com.hp.mvisor.misc.agent.msg.MessageFactory;
import com.hp.mvisor.misc.agent.msg.MessageType;
import com.hp.mvisor.misc.agent.msg.ProtocolMessage;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

/** The codec's rules, and the error paths of the response handling. */
public class ProtocolTest {

    @Test
    public void frameSplitAcrossTwoReadsDecodesOnceComplete() throws Exception {
        // A START_CAPTURE sync message with every field filled in, so its encoded frame runs well
        // past the 7 bytes delivered by the first read.
        ProtocolMessage sent = MessageFactory.createSync(new AgentMsg(AgentMsgType.START_CAPTURE, MonitorMode.LIVE,
                "capture.pcap", 4000, Id.valueOf(UUID.randomUUID()), new OperatorDTO("sdn", true)), "ACTIVE");
        ByteBuffer wire = ByteBuffer.allocate(1024);
        MessageFactory.encodeMessage(sent, wire);
        ByteBuffer in = ByteBuffer.allocate(1024);

        // Only the first 7 bytes have arrived, so the decoder must return null and leave the
        // position at 0, keeping the partial frame for later.
        in.put(wire.array(), 0, 7).flip();
        assertNull(MessageFactory.decodeMessage(in));
        assertEquals(0, in.position());
        // compact keeps the 7 unread bytes at the front and the rest of the frame is appended
        // behind them; flip then makes the whole frame readable for the second decode.
        in.compact().put(wire.array(), 7, wire.position() - 7).flip();
        ProtocolMessage received = MessageFactory.decodeMessage(in);
        assertEquals(MessageType.AGENT_SYNC, received.header.type);
        // The TLVs are compared by their string form, because the decoded message is a new object.
        assertEquals(sent.tlv.toString(), received.tlv.toString());
        // The decode consumes exactly one frame and leaves no bytes behind.
        assertFalse(in.hasRemaining());
    }

    @Test(expected = MessageDecodingException.class)
    public void malformedFrameIsRejected() throws Exception {
        // A length prefix followed by three body bytes that the decoder must reject with
        // MessageDecodingException instead of treating them as an incomplete frame.
        ByteBuffer in = ByteBuffer.allocate(16).putInt(3).put(new byte[] {(byte) 200, 0, 1});
        in.flip();
        MessageFactory.decodeMessage(in);
    }

    @Test
    public void garbledLengthIsConsumedWhenNegativeAndAwaitedWhenHuge() throws Exception {
        // A negative length must raise an error. The decoder must also consume the remaining
        // bytes, so the same garbage is not decoded again on the next call.
        ByteBuffer negative = ByteBuffer.allocate(16).putInt(-5).put(new byte[] {1, 2, 3});
        negative.flip();
        try {
            MessageFactory.decodeMessage(negative);
            fail("decoded a negative length");
        } catch (MessageDecodingException e) {
            assertFalse(negative.hasRemaining());
        }
        // A length of Integer.MAX_VALUE counts as a frame still arriving: the decoder returns
        // null, throws nothing and leaves the position at 0.
        ByteBuffer huge = ByteBuffer.allocate(16).putInt(Integer.MAX_VALUE).put(new byte[] {1, 2, 3});
        huge.flip();
        assertNull(MessageFactory.decodeMessage(huge));
        assertEquals(0, huge.position());
    }

    @Test
    public void unansweredRequestFailsWithTheTimeout() {
        try {
            // A request whose status is still PENDING when bailOutOnError checks it must fail with
            // an AgentOperationException whose message is the TIMEOUT_ERROR code.
            new AgentManager().bailOutOnError(MsgStatus.PENDING, Fixtures.agent("agent1", Fixtures.LOOPBACK,
                    AgentStatus.MANAGED));
            fail("a request the destination never answered succeeded");
        } catch (AgentOperationException e) {
            assertEquals(MvErrorCodes.TIMEOUT_ERROR, e.getMessage());
        }
    }

    @Test
    public void answeredRequestIsForgottenBeforeItsCallerWakes() throws Exception {
        AgentCommunicator communicator = new AgentCommunicator();
        List<Boolean> stillMapped = new ArrayList<Boolean>();
        // This override records, at the moment the reply sets the status, whether the "s1" entry
        // is still in the map.
        communicator.resultFutureMap.put("s1", new ResultFuture() {
            @Override
            public void setStatus(MsgStatus status) {
                stillMapped.add(communicator.resultFutureMap.containsKey("s1"));
                super.setStatus(status);
            }
        });
        // A reply carrying status code 0 for session "s1".
        new AgentMessageBuffer(null, null, communicator, null)
                .processMessage(new ProtocolMessage(MessageType.SESSION_RESPONSE).add(AgentMsgType.STATUS, "s1:0"));
        // setStatus ran exactly once, and only after the entry had been removed from the map.
        assertEquals(Collections.singletonList(false), stillMapped);
    }

    @Test
    public void malformedOrUnknownStatusLeavesTheRequestPending() throws Exception {
        AgentCommunicator communicator = new AgentCommunicator();
        AgentMessageBuffer buffer = new AgentMessageBuffer(null, null, communicator, null);
        ResultFuture future = new ResultFuture();
        communicator.resultFutureMap.put("s1", future);

        // "s1" has no ":code" part, so the reply is ignored and the same future stays mapped.
        buffer.processMessage(new ProtocolMessage(MessageType.SESSION_RESPONSE).add(AgentMsgType.STATUS, "s1"));
        assertSame(future, communicator.resultFutureMap.get("s1"));

        // Code 99 matches no status: the entry is removed, but the future is never set, so
        // await(10) times out and the status stays PENDING.
        buffer.processMessage(new ProtocolMessage(MessageType.SESSION_RESPONSE).add(AgentMsgType.STATUS, "s1:99"));
        assertNull(communicator.resultFutureMap.get("s1"));
        assertFalse(future.await(10));
        assertEquals(MsgStatus.PENDING, future.getStatus());
    }
}
