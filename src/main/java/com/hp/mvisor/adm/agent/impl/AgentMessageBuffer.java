/*
 * Converts between wire bytes and ProtocolMessage objects through MessageFactory, binds each
 * channel to an AgentConnection when its selection key is set, and dispatches agent response
 * messages to the pending entries the AgentCommunicator keeps in its maps. The communicator is the
 * shared state: its maps are keyed by session-id or agent-id strings taken from the message TLVs,
 * and processMessage looks an entry up, completes it, and removes it. setKey must run before the
 * connection is used, because it creates the AgentConnection that discard and signalDisconnect
 * report to the communicator. Connection add, idle-close and close events flow from this buffer to
 * the communicator as callbacks.
 */
package com.hp.mvisor.adm.agent.impl;

import com.hp.api.Id;
import com.hp.mvisor.common.agent.MessageDecodingException;
import com.hp.mvisor.common.agent.MessageEncodingException;
import com.hp.mvisor.misc.agent.AgentMsgType;
import com.hp.mvisor.misc.agent.AgentStatistics;
import com.hp.mvisor.misc.agent.MonitorStatistics;
import com.hp.mvisor.misc.agent.ResultFuture;
import com.hp.mvisor.misc.agent.ResultFuture.MsgStatus;
import com.hp.mvisor.misc.agent.msg.MessageFactory;
import com.hp.mvisor.misc.agent.msg.MessageTlv;
import com.hp.mvisor.misc.agent.msg.MessageType;
import com.hp.mvisor.misc.agent.msg.ProtocolMessage;
import com.hp.mvisor.misc.config.SessionId;
import com.hp.nbio.IOLoop;
import com.hp.nbio.MessageBuffer;

import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.UUID;

import javax.net.ssl.SSLContext;

//The AgentMessageBuffer translates to and from ProtocolMessage objects, and attaches itself to an AgentConnection.
class AgentMessageBuffer extends MessageBuffer<ProtocolMessage> {
    /**
     * Owns the pending-result maps that processMessage reads and removes from, and receives the
     * connection add, idle and close callbacks.
     */
    private final AgentCommunicator communicator;
    /**
     * Stays null until setKey runs, so discard or signalDisconnect called earlier pass null to the
     * communicator.
     */
    private AgentConnection connection;
    /**
     * Separator inside colon-joined TLV values, for example a status "sessionId:code" or session
     * stats "packets:bytes:duration".
     */
    private static final String DELIMITER = ":";

    /**
     * Channel is the underlying connection, loop is the i/o loop,
     * communicator is the owning agent communicator. sslContext should
     * be the agent client or server context.
     */
    public AgentMessageBuffer(ByteChannel ch,
            IOLoop<ProtocolMessage, ?> loop, AgentCommunicator communicator, SSLContext sslContext) {
        super(ch, loop, sslContext);
        this.communicator = communicator;
    }

    /**
     * Used by MessageBuffer to parse raw bytes from the wire into ProtocolMessage objects.
     * Should extract from the bytebuffer.
     */
    @Override
    protected ProtocolMessage get(ByteBuffer bb) {
        try{
            // A decoding failure is swallowed without logging, and null is returned in place of a
            // message.
            return MessageFactory.decodeMessage(bb);
        }catch(MessageDecodingException e){
            return null;
        }
    }

    /** 
     * Used by MessageBuffer to place messages onto the wire.
     */
    @Override
    protected void put(ProtocolMessage message, ByteBuffer bb) {
        try{
            log.debug("Message Factory encode message");
            // MessageEncodingException is checked and put declares none, so it is rethrown wrapped
            // in an unchecked IllegalStateException.
            MessageFactory.encodeMessage(message, bb);
        } catch (MessageEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    
    /**
     * Makes callbacks on the AgentCommunicator to let it know that a 
     * connection went away.
     */
    @Override
    public void discard() {
        synchronized (this) {
            // Returns early when the base class reports this buffer as already discarded, which
            // skips both the base teardown and the connectionClosed callback on a repeated
            // discard.
            if (alreadyDiscarded())
                return;
        }

        // The base teardown runs before the communicator is told, and the callback receives
        // whatever connection setKey stored.
        super.discard();
        log.debug("Disconnected {}", connection);
        communicator.connectionClosed(connection);
    }

    /**
     * Stores the selection key and starts the agent connection for its channel.
     */
    @Override
    public void setKey(SelectionKey key) {
        super.setKey(key);
        // key() returns the key just stored by super.setKey; the cast throws ClassCastException if
        // the channel is not a SocketChannel.
        kickOffConnection((SocketChannel) key().channel());
    }

    /**
     * Creates the agent connection for the channel and registers it with the communicator.
     */
    private void kickOffConnection(SocketChannel channel) {
        // Each setKey call replaces the connection, and the new AgentConnection keeps a reference
        // back to this buffer.
        connection = new AgentConnection(channel, this);
        log.debug("Agent-Communicator Received connection from {}",connection);
        try {
            // Any registration failure is logged at info and swallowed, and the connection field
            // keeps the new connection even if the communicator rejected it.
            communicator.addNewConnection(connection);
        } catch (Exception ex) {
            log.info("unable to add new connection {}, {}", connection, ex.getMessage());
        }
    }

    /**
     * Returns the AgentConnection associated with this buffer.
     */
    AgentConnection connection() {
        return connection;
    }

    /**
     * Only notifies the communicator that this connection is closing as idle; the buffer itself is
     * not discarded here.
     */
    public void signalDisconnect() {
        communicator.closingIdleConnection(connection);
    }

    /**
     * Dispatches a decoded response by header type. Every branch looks up a pending entry by a key
     * read from the TLVs, sets its result, and removes it from the map; parse or decode failures
     * remove it without setting a result. A message with no waiting entry is logged and dropped,
     * and nothing is removed.
     */
    @SuppressWarnings("unchecked")
    void processMessage(ProtocolMessage msg) {
        MessageType type = msg.header.type;
        log.debug("message type: {}", type);
        if (type == MessageType.SESSION_RESPONSE) {

            // The STATUS value carries "key:code". For example "abc:0" splits to ["abc","0"], so
            // the resultFutureMap entry under "abc" gets MsgStatus.decode(0).
            MessageTlv statusTlv = msg.getTlv(AgentMsgType.STATUS);
            String[] values = statusTlv.getValue().split(DELIMITER); 
            if (values.length < 2) {
                log.error("Malformed session response status. Dropping the message");
                return;
            }
            // Fewer than two parts returns above before any lookup; extra parts beyond the second
            // are ignored.
            ResultFuture rf = communicator.resultFutureMap.get(values[0]);

            if (rf == null){
                log.error("No future watiting. Dropping the message from session response");
            }else {
                try{
                    // The entry is removed before the status is set, and both catch blocks remove
                    // it again, so the key is gone whether or not parsing succeeds.
                    communicator.resultFutureMap.remove(values[0]);
                    // Integer.parseInt can throw NumberFormatException and MsgStatus.decode can
                    // throw MessageDecodingException; either one leaves the future without a
                    // status.
                    rf.setStatus(MsgStatus.decode(Integer.parseInt(values[1])));
                    log.info("message returned status {} for session id {}", MsgStatus.decode(Integer.parseInt(values[1])),values[0]);
                }catch (NumberFormatException e) {
                    log.info("getting number format exception in process message", e);
                    communicator.resultFutureMap.remove(values[0]);
                }catch(MessageDecodingException e) {
                    log.info("getting message decode exception in process message", e);
                    communicator.resultFutureMap.remove(values[0]);
                }
            }
        }else if (type == MessageType.SESSION_STATS_RESPONSE){
            // The three TLVs are fetched by type, and the pending statistics object is keyed by
            // the raw session-id text.
            MessageTlv sessionIdTlv = msg.getTlv(AgentMsgType.SESSION_ID);
            MessageTlv statusTlv = msg.getTlv(AgentMsgType.STATUS_NEW);
            MessageTlv sessionStatsTlv = msg.getTlv(AgentMsgType.SESSION_STATS);
            MonitorStatistics statistics  = communicator.tapStatsFutureMap.get(sessionIdTlv.getValue());
            if (statistics == null){
                log.error("No future watiting. Dropping the message");
            }else {
                try{
                    // The stats value is "packets:bytes:duration". For example "120:5400:30" sets
                    // pktsRecvd 120, bytesRecvd 5400 and duration 30.
                    String[] stats=sessionStatsTlv.getValue().split(DELIMITER);
                    if (stats.length < 3) {
                        log.error("Malformed session statistics. Dropping the message");
                        communicator.tapStatsFutureMap.remove(sessionIdTlv.getValue());
                        return;
                    }

                    // UUID.fromString throws IllegalArgumentException on bad text, and
                    // NumberFormatException is a subclass of it, so one catch covers both the UUID
                    // and the number parsing.
                    Id<SessionId, UUID> id = Id.valueOf(UUID.fromString(sessionIdTlv.getValue()));

                    statistics.setId(id);
                    statistics.setPktsRecvd(Long.parseLong(stats[0]));
                    statistics.setBytesRecvd(Long.parseLong(stats[1]));
                    statistics.setDuration(Integer.parseInt(stats[2]));
                    // The status is set after all the counters, so if an earlier parse throws, the
                    // object keeps any fields already written but gets no status.
                    statistics.setStatus( MsgStatus.decode(Integer.parseInt(statusTlv.getValue())));                    
                    log.info("message returned status {} for session id {} with statistics {}", MsgStatus.decode(Integer.parseInt(statusTlv.getValue())),sessionIdTlv.getValue(),sessionStatsTlv.getValue());
                    communicator.tapStatsFutureMap.remove(sessionIdTlv.getValue());
                }catch (IllegalArgumentException e) {
                    log.info("getting number format exception in process message", e);
                    communicator.tapStatsFutureMap.remove(sessionIdTlv.getValue());
                    
                }catch(MessageDecodingException e) {
                    log.info("getting message decode exception in process message", e);
                    communicator.tapStatsFutureMap.remove(sessionIdTlv.getValue());
                }
            }
        }else if (type == MessageType.AGENT_STATS_RESPONSE) {

            // Reads TLVs by position, not by type: index 0 is the agent id, index 1 the agent
            // stats, and each following triple is session id, status and session stats.
            Object[] array = msg.tlv.toArray();
            if (array.length < 2) {
                log.error("Malformed agent statistics response. Dropping the message");
                return;
            }
            MessageTlv agentIdTlv = (MessageTlv)array[0];
            MessageTlv agentStatsTlv = (MessageTlv)array[1];
            // The pending AgentStatistics is keyed by the agent-id value.
            AgentStatistics statistics  = communicator.agentStatsFutureMap.get(agentIdTlv.getValue());
            if (statistics == null) {
                log.error("No future watiting. Dropping the message");
            }else {
                // The name is written before validation, so it stays set on the object even when
                // the message is dropped below.
                statistics.setName(agentIdTlv.getValue());
                // The agent stats value is "live:offline:disk". For example "4:1:70" gives 4 live
                // sessions, 1 offline session and disk usage 70.
                String[] agentStats = agentStatsTlv.getValue().split(DELIMITER);
                if (agentStats.length < 3) {
                    log.error("Malformed agent statistics. Dropping the message");
                    communicator.agentStatsFutureMap.remove(agentIdTlv.getValue());
                    return;
                }
                try {
                    statistics.setCurrentLiveSessions(Integer.parseInt(agentStats[0]));
                    statistics.setCurrentOfflineSessions(Integer.parseInt(agentStats[1]));
                    statistics.setCurrentDiskUsage(Integer.parseInt(agentStats[2]));

                    // after agent id and agent stats, each session comes as id, status and stats tlvs
                    for(int i = 2; i + 2 < array.length; i+=3) {
                        // A fresh MonitorStatistics is built for each session and handed to
                        // setTapStatistics.
                        MonitorStatistics tapStats = new MonitorStatistics();
                        MessageTlv sessionIdTlv = (MessageTlv)array[i]; 
                        Id<SessionId, UUID> id = Id.valueOf(UUID.fromString(sessionIdTlv.getValue()));
                        tapStats.setId(id);

                        MessageTlv statusTlv = (MessageTlv)array[i+1]; 
                        tapStats.setStatus( MsgStatus.decode(Integer.parseInt(statusTlv.getValue())));                    

                        MessageTlv sessionStatsTlv = (MessageTlv)array[i+2]; 

                        String[] stats=sessionStatsTlv.getValue().split(DELIMITER);
                        // A malformed session removes the whole agent entry without calling
                        // setSuccess, even though earlier sessions were already applied to it.
                        if (stats.length < 3) {
                            log.error("Malformed session statistics. Dropping the message");
                            communicator.agentStatsFutureMap.remove(agentIdTlv.getValue());
                            return;
                        }
                        tapStats.setPktsRecvd(Long.parseLong(stats[0]));
                        tapStats.setBytesRecvd(Long.parseLong(stats[1]));
                        tapStats.setDuration(Integer.parseInt(stats[2]));
                        statistics.setTapStatistics(tapStats);

                        log.info("message returned status {} for session id {} with statistics {}", MsgStatus.decode(Integer.parseInt(statusTlv.getValue())),sessionIdTlv.getValue(),sessionStatsTlv.getValue());
                    }
                    // Reached only after every triple parsed, so success marks a fully filled
                    // statistics object.
                    statistics.setSuccess();
                    communicator.agentStatsFutureMap.remove(agentIdTlv.getValue());
                }catch (IllegalArgumentException e) {
                    log.info("getting number format exception in process message", e);
                    communicator.agentStatsFutureMap.remove(agentIdTlv.getValue());
                }catch(MessageDecodingException e) {
                    log.info("getting message decode exception in process message", e);
                    communicator.agentStatsFutureMap.remove(agentIdTlv.getValue());                
                }            
            }
        }else if (type == MessageType.CONFIG_MESSAGE_RESPONSE){

            // Keyed by agent id in the same resultFutureMap that SESSION_RESPONSE keys by session
            // id, so both kinds of key share one map.
            MessageTlv agentIdTlv = msg.getTlv(AgentMsgType.AGENT_ID);
            MessageTlv statusTlv = msg.getTlv(AgentMsgType.STATUS_NEW);
            ResultFuture rf = communicator.resultFutureMap.get(agentIdTlv.getValue());
            if (rf == null){
                log.error("No future watiting. Dropping the message");
            }else {
                try {
                    // Removed before the status is set, as in the session-response branch.
                    communicator.resultFutureMap.remove(agentIdTlv.getValue());
                    rf.setStatus(MsgStatus.decode(Integer.parseInt(statusTlv.getValue())));
                    log.info("message returned status {} for agent  {}", MsgStatus.decode(Integer.parseInt(statusTlv.getValue())),agentIdTlv.getValue());

                }catch (NumberFormatException e) {
                    log.info("getting number format exception in process message", e);
                    communicator.resultFutureMap.remove(agentIdTlv.getValue());
                }catch(MessageDecodingException e) {
                    log.info("getting message decode exception in process message", e);
                    communicator.resultFutureMap.remove(agentIdTlv.getValue());
                }
            }
        }else if (type == MessageType.TAP_PACKETS_RESPONSE) {
            MessageTlv sessionIdTlv = msg.getTlv(AgentMsgType.SESSION_ID);
            MessageTlv statusTlv = msg.getTlv(AgentMsgType.STATUS_NEW);
            // Packet requests are tracked per session id; the entry is removed after the status is
            // set, or in either catch block.
            ResultFuture rf = communicator.pktFutureMap.get(sessionIdTlv.getValue());
            if (rf == null){
                log.error("No future watiting. Dropping the message");
            }else {
                try {
                    rf.setStatus(MsgStatus.decode(Integer.parseInt(statusTlv.getValue())));                    
                    log.info("Get packets returned status {} for session {}", MsgStatus.decode(Integer.parseInt(statusTlv.getValue())),sessionIdTlv.getValue());
                    communicator.pktFutureMap.remove(sessionIdTlv.getValue());

                }catch (NumberFormatException e) {
                    log.info("getting number format exception in process message", e);
                    communicator.pktFutureMap.remove(sessionIdTlv.getValue());
                }catch(MessageDecodingException e) {
                    log.info("getting message decode exception in process message", e);
                    communicator.pktFutureMap.remove(sessionIdTlv.getValue());                    
                }
            }
        }else if (type == MessageType.ANALYTICS_RESPONSE) {
            MessageTlv sessionIdTlv = msg.getTlv(AgentMsgType.SESSION_ID);
                MessageTlv statusTlv = msg.getTlv(AgentMsgType.STATUS_NEW);
                // Same pattern as the packet branch, but the entries live in analyticsFutureMap.
                ResultFuture rf = communicator.analyticsFutureMap.get(sessionIdTlv.getValue());
                if (rf == null){
                    log.error("No analytics future watiting. Dropping the message");
                }else {
                    try {
                        rf.setStatus(MsgStatus.decode(Integer.parseInt(statusTlv.getValue())));
                        log.info("Initiate pcap analyse returned status {} for session {}", MsgStatus.decode(Integer.parseInt(statusTlv.getValue())),sessionIdTlv.getValue());
                        communicator.analyticsFutureMap.remove(sessionIdTlv.getValue());

                    }catch (NumberFormatException e) {
                        log.info("getting number format exception in process message", e);
                        communicator.analyticsFutureMap.remove(sessionIdTlv.getValue());
                    }catch(MessageDecodingException e) {
                        log.info("getting message decode exception in process message", e);
                        communicator.analyticsFutureMap.remove(sessionIdTlv.getValue());                    
                    }
                }
        }else if (type == MessageType.AGENT_SYNC_RESPONSE) {
                MessageTlv agentIdTlv = msg.getTlv(AgentMsgType.SYNC_CAPTURE);
                MessageTlv statusTlv = msg.getTlv(AgentMsgType.STATUS);
                // The lookup key comes from the first part of the STATUS value "sessionId:code",
                // not from the SYNC_CAPTURE TLV.
                String[] values = statusTlv.getValue().split(DELIMITER); 
                if (values.length < 2) {
                    log.error("Malformed sync response status. Dropping the message");
                    return;
                }
                // On success the entry is removed only after setStatus returns.
                ResultFuture rf = communicator.syncFutureMap.get(values[0]);
                if (rf == null) {
                    log.error("No future watiting. Dropping the message");
                }else {                
                    try {
                        rf.setStatus(MsgStatus.decode(Integer.parseInt(values[1])));
                        log.info("Sync agent returned status {} for session {}", MsgStatus.decode(Integer.parseInt(values[1])),values[0]);
                        communicator.syncFutureMap.remove(values[0]);
                    }catch (NumberFormatException e) {
                        log.info("getting number format exception in process message", e);
                        communicator.syncFutureMap.remove(values[0]);
                    }catch(MessageDecodingException e) {
                        log.info("getting message decode exception in process message", e);
                        communicator.syncFutureMap.remove(values[0]);                    
                    }            
                }
        }else if (type == MessageType.SYNC_ADVANCE_RESPONSE) {
            // Same "key:code" status format as SESSION_RESPONSE, resolved against
            // syncAdvanceSessionMap.
            MessageTlv statusTlv = msg.getTlv(AgentMsgType.STATUS);
            String[] values = statusTlv.getValue().split(DELIMITER); 
            if (values.length < 2) {
                log.error("Malformed sync advance response status. Dropping the message");
                return;
            }
            ResultFuture rf = communicator.syncAdvanceSessionMap.get(values[0]);

            if (rf == null){
                log.error("No future watiting. Dropping the message");
            }else {
                try{
                    rf.setStatus(MsgStatus.decode(Integer.parseInt(values[1])));
                    log.info("message returned status {} for session id {}", MsgStatus.decode(Integer.parseInt(values[1])),values[0]);
                    communicator.syncAdvanceSessionMap.remove(values[0]);
                }catch (NumberFormatException e) {
                    log.info("getting number format exception in process message", e);
                    communicator.syncAdvanceSessionMap.remove(values[0]);
                }catch(MessageDecodingException e) {
                    log.info("getting message decode exception in process message", e);
                    communicator.syncAdvanceSessionMap.remove(values[0]);
                }
            }
        }else {
            // Unrecognised types are logged and ignored, with no map touched.
            log.info("Unknown message type: {}", type);
        }
    }//end process message
}
