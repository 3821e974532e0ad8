// Stand-in for the capture agent, the program that runs on each capture destination: it connects to the
// controller's agent communicator, keeps the capture sessions it is told to start, stop and delete, and answers
// each request in the formats the communicator reads. It captures no packets, so its counts of packets, bytes
// and disk use are 0. The passphrase it receives is handed to its caller, who passes it on to
// AgentService.authenticate as the real agent does through the controller's REST layer.
package captureagent;

import com.hp.mvisor.common.agent.MessageDecodingException;
import com.hp.mvisor.common.agent.MessageEncodingException;
import com.hp.mvisor.common.config.MonitorMode;
import com.hp.mvisor.misc.agent.AgentMsgType;
import com.hp.mvisor.misc.agent.ResultFuture.MsgStatus;
import com.hp.mvisor.misc.agent.msg.MessageFactory;
import com.hp.mvisor.misc.agent.msg.MessageTlv;
import com.hp.mvisor.misc.agent.msg.MessageType;
import com.hp.mvisor.misc.agent.msg.ProtocolMessage;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A capture agent connected to the controller. */
public class CaptureAgent implements Closeable {

    private static final int BUFFER_SIZE = 64 * 1024;
    private static final String DELIMITER = ":";

    /** A capture session the agent was told of. */
    public static class Session {
        public volatile String state;
        public volatile String switchIp;
        public volatile String destIp;
        public final String mode;
        final long started = System.currentTimeMillis();

        Session(String mode, String state) {
            this.mode = mode;
            this.state = state;
        }

        /** Takes the switch and destination IPs of the request. */
        void route(ProtocolMessage request) {
            switchIp = value(request, AgentMsgType.SWITCH_IP);
            destIp = value(request, AgentMsgType.DEST_IP);
        }
    }

    private final SocketChannel channel;
    private final BlockingQueue<String> passphrases = new LinkedBlockingQueue<String>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private final CountDownLatch closed = new CountDownLatch(1);
    private volatile String thresholds;

    public CaptureAgent(String host, int port) throws IOException {
        channel = SocketChannel.open(new InetSocketAddress(host, port));
        Thread reader = new Thread(this::serve, "capture-agent");
        reader.setDaemon(true);
        reader.start();
    }

    /** The next passphrase received, waiting at most the given time; null when none came. */
    public String passphrase(long ms) throws InterruptedException {
        return passphrases.poll(ms, TimeUnit.MILLISECONDS);
    }

    /** The capture sessions, by id. */
    public Map<String, Session> sessions() {
        return sessions;
    }

    /** The thresholds of the last configuration received, as sent. */
    public String thresholds() {
        return thresholds;
    }

    /** Whether the connection ended within the given time. */
    public boolean awaitClosed(long ms) throws InterruptedException {
        return closed.await(ms, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }

    private void serve() {
        ByteBuffer in = ByteBuffer.allocate(BUFFER_SIZE);
        try {
            while (channel.read(in) >= 0) {
                in.flip();
                for (ProtocolMessage request; (request = MessageFactory.decodeMessage(in)) != null;) {
                    ProtocolMessage response = answer(request);
                    if (response != null) {
                        send(response);
                    }
                }
                in.compact();
            }
        } catch (IOException | MessageDecodingException | MessageEncodingException e) {
            // connection closed or broken: the agent stops serving
        }
        closed.countDown();
    }

    private synchronized void send(ProtocolMessage message) throws IOException, MessageEncodingException {
        ByteBuffer out = ByteBuffer.allocate(BUFFER_SIZE);
        MessageFactory.encodeMessage(message, out);
        out.flip();
        while (out.hasRemaining()) {
            channel.write(out);
        }
    }

    private static String value(ProtocolMessage message, AgentMsgType type) {
        MessageTlv tlv = message.getTlv(type);
        return tlv == null ? null : tlv.getValue();
    }

    private static String code(MsgStatus status) {
        return String.valueOf(status.ordinal());
    }

    private ProtocolMessage answer(ProtocolMessage request) {
        String id = value(request, AgentMsgType.SESSION_ID);
        switch (request.header.type) {
        case PASSPHRASE:
            passphrases.add(value(request, AgentMsgType.PASSPHRASE));
            return null;
        case CONFIG_MESSAGE:
            thresholds = value(request, AgentMsgType.THRESHOLDS);
            return new ProtocolMessage(MessageType.CONFIG_MESSAGE_RESPONSE)
                    .add(AgentMsgType.AGENT_ID, value(request, AgentMsgType.AGENT_ID))
                    .add(AgentMsgType.STATUS_NEW, code(MsgStatus.SUCCESS));
        case AGENT_SYNC:
            String state = value(request, AgentMsgType.SYNC_CAPTURE);
            Session synced = new Session(value(request, AgentMsgType.MODE), state);
            synced.route(request);
            sessions.put(id, synced);
            return new ProtocolMessage(MessageType.AGENT_SYNC_RESPONSE).add(AgentMsgType.SYNC_CAPTURE, state)
                    .add(AgentMsgType.STATUS, id + DELIMITER + code(MsgStatus.SUCCESS));
        case AGENT_STATS:
            return agentStats(request);
        case AGENT_MSG:
            return operation(AgentMsgType.valueOf(value(request, AgentMsgType.OPERATION)), id, request);
        default:
            return null;
        }
    }

    private ProtocolMessage operation(AgentMsgType op, String id, ProtocolMessage request) {
        Session session = sessions.get(id);
        MsgStatus status = session == null ? MsgStatus.INVALID_SESSION : MsgStatus.SUCCESS;
        switch (op) {
        case START_CAPTURE:
            if (session != null) {
                status = MsgStatus.SESSION_EXISTS;
            } else {
                sessions.put(id, new Session(value(request, AgentMsgType.MODE), "ACTIVE"));
                status = MsgStatus.SUCCESS;
            }
            return statusResponse(MessageType.SESSION_RESPONSE, id, status);
        case SUSPEND_CAPTURE:
            setState(session, "SUSPENDED");
            return statusResponse(MessageType.SESSION_RESPONSE, id, status);
        case DELETE_CAPTURE:
            // the session ends, its capture files stay
            setState(session, "DELETED");
            return statusResponse(MessageType.SESSION_RESPONSE, id, status);
        case HARD_DELETE_CAPTURE:
            sessions.remove(id);
            return statusResponse(MessageType.SESSION_RESPONSE, id, status);
        case SYNC_ADVANCE:
            if (session != null) {
                session.route(request);
            }
            return statusResponse(MessageType.SYNC_ADVANCE_RESPONSE, id, status);
        case SESSION_STATS:
            return new ProtocolMessage(MessageType.SESSION_STATS_RESPONSE).add(AgentMsgType.SESSION_ID, id)
                    .add(AgentMsgType.STATUS_NEW, code(status)).add(AgentMsgType.SESSION_STATS, stats(session));
        case TAP_PACKETS:
            return new ProtocolMessage(MessageType.TAP_PACKETS_RESPONSE).add(AgentMsgType.SESSION_ID, id)
                    .add(AgentMsgType.STATUS_NEW, code(status));
        case INITIATE_ANALYSE:
            return new ProtocolMessage(MessageType.ANALYTICS_RESPONSE).add(AgentMsgType.SESSION_ID, id)
                    .add(AgentMsgType.STATUS_NEW, code(status));
        default:
            return statusResponse(MessageType.SESSION_RESPONSE, id, MsgStatus.INVALID_OPERATION_REQUEST);
        }
    }

    private static void setState(Session session, String state) {
        if (session != null) {
            session.state = state;
        }
    }

    private static ProtocolMessage statusResponse(MessageType type, String id, MsgStatus status) {
        return new ProtocolMessage(type).add(AgentMsgType.STATUS, id + DELIMITER + code(status));
    }

    /** "packets:bytes:seconds" of the session. */
    private static String stats(Session session) {
        long seconds = session == null ? 0 : (System.currentTimeMillis() - session.started) / 1000;
        return "0" + DELIMITER + "0" + DELIMITER + seconds;
    }

    private ProtocolMessage agentStats(ProtocolMessage request) {
        int live = 0;
        int offline = 0;
        for (Session s : sessions.values()) {
            if ("ACTIVE".equals(s.state)) {
                if (MonitorMode.LIVE.name().equals(s.mode)) {
                    live++;
                } else {
                    offline++;
                }
            }
        }
        ProtocolMessage response = new ProtocolMessage(MessageType.AGENT_STATS_RESPONSE)
                .add(AgentMsgType.AGENT_ID, value(request, AgentMsgType.AGENT_ID))
                .add(AgentMsgType.AGENT_STATS, live + DELIMITER + offline + DELIMITER + "0");
        for (MessageTlv tlv : request.tlv) {
            if (tlv.getType() == AgentMsgType.SESSION_ID) {
                Session session = sessions.get(tlv.getValue());
                response.add(AgentMsgType.SESSION_ID, tlv.getValue())
                        .add(AgentMsgType.STATUS_NEW, code(session == null ? MsgStatus.INVALID_SESSION : MsgStatus.SUCCESS))
                        .add(AgentMsgType.SESSION_STATS, stats(session));
            }
        }
        return response;
    }
}
