package com.hp.mvisor.misc.agent.msg;

import com.hp.mvisor.common.agent.MessageDecodingException;
import com.hp.mvisor.common.agent.MessageEncodingException;
import com.hp.mvisor.misc.agent.Agent;
import com.hp.mvisor.misc.agent.AgentMsg;
import com.hp.mvisor.misc.agent.AgentMsgType;
import com.hp.mvisor.misc.agent.DefaultAgentThreshold;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Builds the messages sent to capture agents, and encodes and decodes them.
 * <p>A frame is a 4-byte length of the rest, the message type's code in one
 * byte, then per TLV its type's code in two bytes and its value as a
 * length-prefixed (modified) UTF-8 string.
 */
public final class MessageFactory {

    /**
     * Separates the seven threshold values, for example "10:500:5:6:400:100:90".
     */
    private static final String DELIMITER = ":";
    /**
     * Size of the int that prefixes each frame with the length of the rest.
     */
    private static final int LENGTH_SIZE = 4;

    private MessageFactory() {
    }

    public static ProtocolMessage createPassphrase(String passphrase) {
        return new ProtocolMessage(MessageType.PASSPHRASE).add(AgentMsgType.PASSPHRASE, passphrase);
    }

    /** A capture session operation, with every field of the message that is present. */
    public static ProtocolMessage create(AgentMsg msg) {
        return addFields(new ProtocolMessage(MessageType.AGENT_MSG), msg);
    }

    /** A capture session to restore on the agent, in the given state. */
    public static ProtocolMessage createSync(AgentMsg msg, String tapState) {
        // The sync state follows the session fields.
        return addFields(new ProtocolMessage(MessageType.AGENT_SYNC), msg).add(AgentMsgType.SYNC_CAPTURE, tapState);
    }

    /** The agent's configuration: its name and its thresholds. */
    public static ProtocolMessage create(Agent agent) {
        DefaultAgentThreshold t = agent.thresholds();
        // The order of the seven values is part of the message: max files, max file size, max live
        // taps, max offline taps, rollover limit, session inactive timeout and traffic rate limit.
        return new ProtocolMessage(MessageType.CONFIG_MESSAGE).add(AgentMsgType.AGENT_ID, agent.name())
                .add(AgentMsgType.THRESHOLDS, t == null ? null : String.join(DELIMITER,
                        String.valueOf(t.getMaxFiles()), String.valueOf(t.getMaxFileSize()),
                        String.valueOf(t.getMaxLiveTaps()), String.valueOf(t.getMaxOfflineTaps()),
                        String.valueOf(t.getRolloverLimit()), String.valueOf(t.getSessionInactiveTimeout()),
                        String.valueOf(t.getTrafficRateLimit())));
    }

    /** A request for the agent's statistics and those of the messages' sessions. */
    public static ProtocolMessage create(Agent agent, List<AgentMsg> msgs) {
        // Adds one SESSION_ID per message, in list order; an empty list sends only the agent's
        // name.
        ProtocolMessage message = new ProtocolMessage(MessageType.AGENT_STATS).add(AgentMsgType.AGENT_ID, agent.name());
        for (AgentMsg msg : msgs) {
            message.add(AgentMsgType.SESSION_ID, msg.sessionId().getValue());
        }
        return message;
    }

    private static ProtocolMessage addFields(ProtocolMessage message, AgentMsg msg) {
        return message.add(AgentMsgType.OPERATION, msg.type())
                .add(AgentMsgType.SESSION_ID, msg.sessionId().getValue())
                .add(AgentMsgType.MODE, msg.mode())
                .add(AgentMsgType.FILE_NAME, msg.fileName())
                .add(AgentMsgType.UDP_PORT, msg.udpPort())
                .add(AgentMsgType.USER, msg.user() == null ? null : msg.user().name())
                .add(AgentMsgType.SWITCH_IP, msg.switchIP())
                .add(AgentMsgType.DEST_IP, msg.destIP());
    }

    /** Writes one frame; nothing is written when the buffer has no room for all of it. */
    public static void encodeMessage(ProtocolMessage message, ByteBuffer bb) throws MessageEncodingException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // Codes are enum ordinals, so reordering or inserting constants in MessageType or
            // AgentMsgType changes the codes on the wire. Only the low 8 bits of the type are
            // written.
            out.writeByte(message.header.type.ordinal());
            for (MessageTlv t : message.tlv) {
                out.writeShort(t.getType().ordinal());
                // writeUTF throws an IOException for a value that encodes to more than 65535
                // bytes, which is reported as an encoding failure.
                out.writeUTF(t.getValue());
            }
        } catch (IOException e) {
            throw new MessageEncodingException("cannot encode " + message + ": " + e.getMessage());
        }
        // Checked before anything is written, so the buffer never holds part of a frame; for
        // example, a 20-byte body needs 24 bytes remaining.
        if (bb.remaining() < LENGTH_SIZE + bytes.size()) {
            throw new MessageEncodingException("no room in the buffer for " + message);
        }
        // The length counts the body only, not its own 4 bytes.
        bb.putInt(bytes.size()).put(bytes.toByteArray());
    }

    /**
     * Reads one frame; returns null, consuming nothing, while the frame is
     * incomplete. A malformed frame is consumed and reported; one whose
     * length is negative has no end, and all that is buffered is consumed.
     */
    public static ProtocolMessage decodeMessage(ByteBuffer bb) throws MessageDecodingException {
        // Absolute getInt peeks without moving the position. A 20-byte body needs 24 bytes
        // buffered. A negative length always passes this check.
        if (bb.remaining() < LENGTH_SIZE || bb.remaining() - LENGTH_SIZE < bb.getInt(bb.position())) {
            return null;
        }
        if (bb.getInt(bb.position()) < 0) {
            // A negative length gives no frame end to resume at, so everything buffered is
            // dropped.
            bb.position(bb.limit());
            throw new MessageDecodingException("malformed frame: negative length");
        }
        try {
            // The relative getInt consumes the prefix, and the whole frame is taken before
            // parsing, so a malformed body still leaves the buffer at the next frame.
            byte[] frame = new byte[bb.getInt()];
            bb.get(frame);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame));
            // An unknown type code throws ArrayIndexOutOfBoundsException, which is reported as a
            // decoding failure below.
            ProtocolMessage message = new ProtocolMessage(MessageType.values()[in.readUnsignedByte()]);
            // available() is exactly what remains of the frame; a TLV cut short throws
            // EOFException.
            while (in.available() > 0) {
                message.add(AgentMsgType.values()[in.readUnsignedShort()], in.readUTF());
            }
            return message;
        } catch (IOException | RuntimeException e) {
            throw new MessageDecodingException("malformed frame: " + e);
        }
    }
}
