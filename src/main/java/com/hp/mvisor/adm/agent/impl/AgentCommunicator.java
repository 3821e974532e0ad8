/*
 * Accepts TCP connections from capture agents on one listen port, spreads them round-robin over a
 * pool of I/O loops, and keeps a connection usable only after a two-level passphrase handshake.
 * Component activation calls start, which builds a default config, creates one accept loop and
 * workerCount I/O loops, and submits them to two thread pools; deactivation closes the cached
 * connections and stops the loops. Level 1 of authenticateAgent stores a random passphrase per IP
 * in authMap, addNewConnection then caches the connection and sends that passphrase, and level 2
 * checks the passphrase and marks the cached connection authenticated. Each send method registers
 * a future in a map for its request type before sending, so a repeated request with the same key
 * gets the pending future back instead of a second send; this class removes entries only when a
 * send fails.
 */
package com.hp.mvisor.adm.agent.impl;

import com.hp.mvisor.adm.agent.AgentCommunicatorService;
import com.hp.mvisor.adm.agent.AgentService;
import com.hp.mvisor.adm.agent.CommunicatorListener;
import com.hp.mvisor.adm.service.EventService;
import com.hp.mvisor.common.agent.AgentCommException;
import com.hp.mvisor.common.agent.MessagingException;
import com.hp.mvisor.misc.MvisorLog;
import com.hp.mvisor.misc.agent.Agent;
import com.hp.mvisor.misc.agent.AgentMsg;
import com.hp.mvisor.misc.agent.AgentStatistics;
import com.hp.mvisor.misc.agent.AgentStatus;
import com.hp.mvisor.misc.agent.MonitorStatistics;
import com.hp.mvisor.misc.agent.ResultFuture;
import com.hp.mvisor.misc.agent.msg.MessageFactory;
import com.hp.mvisor.misc.agent.msg.ProtocolMessage;
import com.hp.mvisor.misc.eventlog.EventLogArea;
import com.hp.mvisor.misc.eventlog.EventLogSeverity;
import com.hp.util.NamedThreadFactory;
import com.hp.util.ip.IpAddress;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;

/**
 * Registered as an OSGi Declarative Services component and published as AgentCommunicatorService,
 * so the container drives activate and deactivate and calls the bind and unbind methods below.
 */
@Component
@Service
public class AgentCommunicator implements AgentCommunicatorService  {

    private static final Logger log = MvisorLog.COMMUNICATOR.getLogger();
    private static final int    MAX_TAPS = 10;

    private AgentCommunicatorAcceptLoop              agntAcceptLoop;
    /**
     * Single-thread pool that runs only the accept loop; it is created fresh on each
     * startIOProcessing.
     */
    private ExecutorService                          connManager;
    private final List<AgentCommunicatorIOLoop>      ioLoopsList = new ArrayList<AgentCommunicatorIOLoop>();
    /**
     * Pool with workerCount threads, one per I/O loop, so each loop keeps its own thread for as
     * long as it runs.
     */
    private ExecutorService                          workers;
    private int                                      workerCount;
    /**
     * Round-robin cursor for nextWorker; starting at -1 makes the first call return loop 0.
     */
    private int                                      lastWorker = -1;
    private int                                      agentPort;    
    /**
     * Makes startIOProcessing and stopIOProcessing idempotent: a second start or stop returns
     * without acting.
     */
    private volatile boolean                         ioRunning = false;
    private SocketAddress[]                          addresses;
    private static final long                        SHUTDOWN_GRACE_MS = 1000;
    private AgentCommunicatorConfig                  agntCfg;
    
    
    /**
     * One connection per agent IP; a new connection from the same IP replaces the cached one,
     * which is why connectionClosed compares by identity before removing.
     */
    private final Map<IpAddress, AgentConnection>    agntCache = new ConcurrentHashMap<IpAddress, AgentConnection>();
    
    /** Result futures for sent messages, keyed by session id (or by agent name for config msgs) */
    Map<String, ResultFuture> resultFutureMap = new ConcurrentHashMap<String, ResultFuture>();
    
    /** Single tap stats future. Keeps a map between session id and stats future */  
    Map<String, MonitorStatistics> tapStatsFutureMap = new ConcurrentHashMap<String, MonitorStatistics>();
    
    /** Agent stats future. Keeps a map between the agent name and attributes. It contains stats for a list of tap for each agent */  
    Map<String, AgentStatistics> agentStatsFutureMap = new ConcurrentHashMap<String, AgentStatistics>();
    
    /** packet request future. Keeps a map between session id and future generated for a packet request */
    Map<String, ResultFuture> pktFutureMap = new ConcurrentHashMap<String, ResultFuture>();
    
    /** Analytics request future. Keeps a map between session id and future generated for an Analytics request */
    Map<String, ResultFuture> analyticsFutureMap = new ConcurrentHashMap<String, ResultFuture>();
    
    /** Sync agent future. Keeps a map between session id and future generated for a sync request */
    Map<String, ResultFuture> syncFutureMap = new ConcurrentHashMap<String, ResultFuture>();
    
    /** Advance session from session id future. Keeps a track of advance session from session requests */
    Map<String, ResultFuture> syncAdvanceSessionMap = new ConcurrentHashMap<String, ResultFuture>();
    
    /** Keeps a track of auth information. Holds a key and IP pair */
    Map<IpAddress, String> authMap = new ConcurrentHashMap<IpAddress, String>();
    
    /**
     * Optional dynamic reference: the container can set it to null at any time, so every use is
     * guarded by a null check.
     */
    @Reference(name = "AgentService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_UNARY)
    private volatile AgentService agentSrvc;

    @Reference(name = "EventService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_UNARY)
    private volatile EventService eventService;
    
    
    /**
     * Copy-on-write so postEvent can iterate while listeners are added or removed from other
     * threads without a ConcurrentModificationException.
     */
    private List<CommunicatorListener> listenersList = new CopyOnWriteArrayList<CommunicatorListener>();
    
    /**
     * IPs that connected without being admitted, so the "discovered" event log is posted once per
     * IP; it is a plain HashSet and is touched only inside the synchronized addNewConnection.
     */
    private Set<IpAddress> staleAgents = new HashSet<IpAddress>();
    
    @Activate
    void activate() {
        start();
    }
    
    // invoked by reflection
    void bindAgentService(AgentService as) {
        agentSrvc = as;
        log.info("bind to agentService");
    }

    // invoked by reflection
    void unbindAgentService(AgentService as) {
        // Clears the field only if the service being unbound is the current one, so a late unbind
        // of a replaced service does not drop its successor.
        if(agentSrvc() == as) {
            agentSrvc = null;
        }
    }

    // invoked by reflection
    void bindEventService(EventService service) {
        eventService = service;
        log.info("bind to eventService");
    }

    // invoked by reflection
    void unbindEventService(EventService service) {
       if(eventService == service) {
           eventService = null;
       }
    }
    
    /**
     * Listeners run synchronously on the calling thread, often while the caller holds this
     * object's lock; an exception from one listener stops delivery to the rest.
     */
    void postEvent(AgentContext context) {
        if(!listenersList.isEmpty()) {
            for (CommunicatorListener listener : listenersList) {
                listener.agentContext(context);
            }
        }
    }

    /**
     * Builds the config from Builder defaults only (port 56789, 1 MiB buffers, one worker). If an
     * IOException comes from building the loops, it is logged and startIOProcessing is never
     * reached, so ioRunning stays false.
     */
    void start()  {
        agntCfg = new AgentCommunicatorConfig.Builder()
                        .build();
        workerCount = agntCfg.workerCount();
        agentPort = agntCfg.listenPort();
        addresses = makeAddressArray(agentPort);
        try {
            agntAcceptLoop = new AgentCommunicatorAcceptLoop(this, addresses);
            agntAcceptLoop.receiveBufferSize = agntCfg.rcvBufSize();
            // Both socket buffer sizes take the configured receive buffer size.
            agntAcceptLoop.sendBufferSize = agntCfg.rcvBufSize();
            for (int i = 0; i < workerCount; i++) {
                ioLoopsList.add(new AgentCommunicatorIOLoop(this));
            }
            startIOProcessing();
            log.info("Agent-Communicator started");
        } catch (IOException e) {
            log.info("unable to start Agent-Communicator", e);
        }
    }
    
    @Deactivate
    void deactivate() {
        stopIOProcessing();
    }
    
    /**
     * Yields a one-element array holding the wildcard address for the given port.
     */
    private SocketAddress[] makeAddressArray(int nonSecure) {
        return validateAddresses(createSocketAddress(nonSecure));
    }
    
    /**
     * InetSocketAddress with only a port means the wildcard address, so the accept loop listens on
     * every local interface.
     */
    private InetSocketAddress createSocketAddress(int port) {
        return new InetSocketAddress(port);
    }
    
    /**
     * A null address gives an empty array; with createSocketAddress as the only caller the array
     * always has exactly one entry.
     */
    private SocketAddress[] validateAddresses(SocketAddress address) {
        List<SocketAddress> addrs = new ArrayList<SocketAddress>();
        if (address != null) {
            addrs.add(address);
        }
        return addrs.toArray(new SocketAddress[addrs.size()]);
    }

    /**
     * Hands out I/O loops in turn: with three loops, lastWorker goes 0, 1, 2, 0, and so on. It is
     * synchronized because the cursor is read and written in one step; ioLoopsList must be
     * non-empty.
     */
    synchronized AgentCommunicatorIOLoop nextWorker() {
        lastWorker = (lastWorker + 1) % ioLoopsList.size();
        return ioLoopsList.get(lastWorker);
    }
    
    /**
     * Submits every I/O loop before the accept loop, then blocks until each reports started; a
     * timeout only logs a warning and ioRunning stays true.
     */
    synchronized void startIOProcessing() {
        log.info("Agent-Communicator started connection");
        if (!ioRunning) {
            ioRunning = true;
            connManager = Executors.newFixedThreadPool(1, NamedThreadFactory.namedThreads("mvisor-agent-accept"));
            workers = Executors.newFixedThreadPool(workerCount, NamedThreadFactory.namedThreads("mvisor-agent-io"));
            for (AgentCommunicatorIOLoop loop : ioLoopsList) {
                workers.submit(loop);
            }
            connManager.submit(agntAcceptLoop);

            waitForLoopsToStart();
        }
    }
    
    /**
     * Admits a freshly accepted connection only when the agent service is bound and level 1
     * authentication has stored a passphrase for the remote IP; any other connection is closed at
     * once. Synchronized so that cache updates and the staleAgents set change together.
     */
    synchronized void addNewConnection(AgentConnection connection) {
       
        Agent agent = null;
        if (agentSrvc == null) {
            connection.close();
            return;
        }
        
        // check that level 1 authentication was done
        if(!authMap.containsKey(connection.remoteAddress)) {
            log.debug("Level 1 authentication is not done for the remote IP {}. Closing connection",connection.remoteAddress);
            connection.close();
            return;
        }
        
        // check if connecting agent exists in cache
        agent = agentSrvc.getManagedAgent(connection.remoteAddress);
        // Because && binds tighter than ||, this admits either a managed agent whose status is not
        // ADDED, or any loopback address while allowLoopbackConnections is true (always, as
        // written), whatever its agent record.
        if(agent != null && !agent.status().equals(AgentStatus.ADDED.value()) || (connection.remoteAddress.isLoopback() && allowLoopbackConnections())) {
            agntCache.put(connection.remoteAddress, connection);            
            log.info("Agent-Communicator added a new agent {} in cache",connection.remoteAddress);
            // Clearing the stale mark means that if this IP is rejected later, the discovery event
            // is posted again.
            staleAgents.remove(connection.remoteAddress);
            try {
                // send passphrase to the agent
                ProtocolMessage agentMsgOut = MessageFactory.createPassphrase(authMap.get(connection.remoteAddress));
                connection.send(agentMsgOut);
            } catch (Exception e) {
                log.debug("Agent-Communicator failed to send message to agent at IP {}. closing connection",connection.remoteAddress);
                connection.close();
            }
        } else {
            connection.close();
            log.debug("Agent-Communicator could not find agent in the cache for the remote IP {} closing connection",connection.remoteAddress);
            // Set.add returns true only the first time an IP is added, so the event log is posted
            // once per rejected IP until it connects successfully.
            if (staleAgents.add(connection.remoteAddress) && eventService != null) {
                eventService.postEventLog("Capture destination " + connection.remoteAddress + " discovered, Configure destination to capture packets.", EventLogSeverity.INFO, EventLogArea.DESTINATION);
            }
        }

    }
    
    public boolean allowLoopbackConnections() {
        return true;
    }
    
    @Override
    public boolean isAgentConnected(IpAddress agentIp) {
        // True as soon as a connection is cached, even before level 2 authentication marks it
        // authenticated.
        if (agntCache.containsKey(agentIp)) {
            return true;
        }
        return false;
    }
    
    @Override
    public boolean authenticateAgent(IpAddress agentIp, String passphrase) {
        String pp = null;
        AgentConnection connection = null;
        Agent agent = null;
        
        if(agentSrvc == null) {
            log.info("Agent Service is not available. Could not authenticate Capture Destination {}.",agentIp);
            return false;
        }
        
        agent = agentSrvc.getManagedAgent(agentIp);
        if (agent == null) {
            log.debug("Capture Destination {} is not found in the cache. Could not authenticate",agentIp);
            return false;
        }
        
        // first level authentication
        if(passphrase == null) {
            log.info("Doing Level 1 authentication for Capture Destination {}.",agentIp);
            // generate new passphrase
            pp = UUID.randomUUID().toString();
            log.info("passphrase generated for Level 1 authentication.");
            authMap.put(agentIp, pp);
            return true;
        }
        
        // second level authentication
        if(!authMap.containsKey(agentIp)) {
            log.info("Level 1 authentication has not been done. Cannot do Level 2 authentication for Capture Destination {}.",agentIp);
            return false;
        }
        
        // matching passphrase
        if(!passphrase.equals(authMap.get(agentIp))) {
            log.info("Wrong passphrase. Failed to " +
                    " authentication Capture Destination {}.",agentIp);
            authMap.remove(agentIp);
            return false;
        }
        
        // destination is authenticated
        
        authMap.remove(agentIp);
        log.info("Doing Level 2 authentication for Capture Destination {}.",agentIp);
        // The passphrase was consumed just above, before the connection lookup, so if no
        // connection is cached the agent also needs a new level 1 round.
        connection = agntCache.get(agentIp);
        if(connection != null ) {
            connection.authenticate(true);
            log.info("Successfully authenticated Capture Destination {}.",agentIp);
            if(eventService != null) {
                eventService.postEventLog("Capture destination connected with IP " + connection.remoteAddress, EventLogSeverity.INFO, EventLogArea.DESTINATION);
            }
            // Listeners learn of the agent as ACTIVE only after a successful level 2, not when the
            // connection is first cached.
            postEvent(new AgentContext(agent.ip(), AgentStatus.ACTIVE));
            return true;
        }
        
        log.info("Failed to do Level 2 authentication for Capture Destination {}.",agentIp);
        return false;
    }
        
    @Override
    public void removeConnection(IpAddress agentIp) {
        // Closes and forgets the cached connection; unlike connectionClosed it posts no event log
        // and no INACTIVE listener event.
        AgentConnection c = agntCache.get(agentIp);
        if(c != null) {
            c.close();
            agntCache.remove(agentIp);
        }
    }
    
    /**
     * Acts only if the closing connection is still the cached one, so closing an older connection
     * from a reconnected IP does not evict the newer connection or report the agent INACTIVE.
     */
    synchronized void connectionClosed(AgentConnection connection) {
        IpAddress remoteAddress = connection.remoteAddress;
        AgentConnection c = agntCache.get(remoteAddress);
        if(c == connection) {
            c.close();
            agntCache.remove(remoteAddress);
            if(eventService != null) {
                eventService.postEventLog("Capture destination disconnected with IP " + remoteAddress, EventLogSeverity.INFO, EventLogArea.DESTINATION);
            }
            postEvent(new AgentContext(remoteAddress, AgentStatus.INACTIVE));
        }
    }
    
    /**
     * Order matters: connections are closed first, then the loops are told to cease and given a
     * grace period, and only then are the pools shut down. shutdown does not interrupt threads, so
     * a loop that missed its grace period keeps running.
     */
    synchronized void stopIOProcessing() {
        if (!ioRunning) {
            return;
        }

        // Connections are closed but left in agntCache; they leave the cache only through
        // connectionClosed or removeConnection.
        closeAllConnections();

        agntAcceptLoop.cease();
        for (AgentCommunicatorIOLoop loop : ioLoopsList) {
            loop.cease();
        }
        waitForLoopsToFinish();
        connManager.shutdown();
        workers.shutdown();
        ioRunning = false;
        log.info("Agent-Communicator stopped");
    }
    
    private void closeAllConnections() {
        if (agntCache != null) {
            for (AgentConnection conn : agntCache.values()) {
                conn.close();
            }
        }
    }
    
    /**
     * The && short-circuits, so after the first loop that misses its 1000 ms window the rest are
     * not waited on; in the worst case the wait is 1000 ms times the number of loops plus one.
     */
    private void waitForLoopsToFinish() {
        boolean ok = agntAcceptLoop.waitForFinish(SHUTDOWN_GRACE_MS);
        for (AgentCommunicatorIOLoop l : ioLoopsList) {
            ok = ok && l.waitForFinish(SHUTDOWN_GRACE_MS);
        }
        if (!ok) {
            log.warn("Agent-Communicator FINISH FAILED");
        }
    }
    
    /**
     * Mirrors the submit order in startIOProcessing: I/O loops first, then the accept loop, each
     * given up to 1000 ms.
     */
    private void waitForLoopsToStart() {
        boolean ok = true;
        for (AgentCommunicatorIOLoop l : ioLoopsList) {
            ok = ok && l.waitForStart(SHUTDOWN_GRACE_MS);
        }
        ok = ok && agntAcceptLoop.waitForStart(SHUTDOWN_GRACE_MS);
        if (!ok) {
            log.warn("Agent-Communicator START FAILED");
        }
    }
    
    public void closingIdleConnection(AgentConnection connection) {
        return;
    }
    
    /**
     * Throws AgentCommException when the agent's IP has no cached connection or that connection
     * has not passed level 2; every send method below catches it along with send errors.
     */
    private AgentConnection selectConnection(Agent agnt) throws AgentCommException{

        AgentConnection conn = agntCache.get(agnt.ip());

        if (conn == null) {
            throw new AgentCommException("Agent-Communicator agent(ip={"
                                         + agnt.ip() + "}) not found in"
                                         + " cache CONNECTION is null");
        }

        if (!conn.authenticate()) {
            throw new AgentCommException("Agent-Communicator agent(ip={"
                                         + agnt.ip() + "}) not authenticated");
        }
        return conn;
    }
    
    /**
     * Keyed by the session id as a string; a pending future for that key is returned without
     * sending again. The future goes into the map before the send, and on any failure it is marked
     * failed and removed, so a later call with the same session sends again. Errors come back
     * through the failed future rather than as an exception.
     */
    @Override
    public ResultFuture sendMsg(Agent agnt, AgentMsg msg) 
                        throws AgentCommException {
        
        ResultFuture oldResFuture = resultFutureMap.get(msg.sessionId().getValue().toString());
        if (oldResFuture != null) {
            return oldResFuture;
        }
        
        ResultFuture rFuture = new ResultFuture();
        ProtocolMessage agentMsgOut = MessageFactory.create(msg);
        try {
            resultFutureMap.put(msg.sessionId().getValue().toString(), rFuture);
            
            AgentConnection conn = selectConnection(agnt);
            conn.send(agentMsgOut);
        } catch (Exception e) {
            log.error("send failed", e);
            rFuture.setFailure();
            resultFutureMap.remove(msg.sessionId().getValue().toString());
        } 
        return rFuture;
    }
    
   /**
    * Same flow as sendMsg but with its own map, so a session id can have both a normal request and
    * an advance-session request pending at once.
    */
   @Override
   public ResultFuture sendAdvanceSessionMsg(Agent agnt, AgentMsg msg) {
        
        ResultFuture oldResFuture = syncAdvanceSessionMap.get(msg.sessionId().getValue().toString());
        if (oldResFuture != null) {
            return oldResFuture;
        }
        
        ResultFuture rFuture = new ResultFuture();
        ProtocolMessage agentMsgOut = MessageFactory.create(msg);
        try {
            syncAdvanceSessionMap.put(msg.sessionId().getValue().toString(), rFuture);
            AgentConnection conn = selectConnection(agnt);
            conn.send(agentMsgOut);
        } catch (Exception e) {
            log.error("send failed", e);
            rFuture.setFailure();
            syncAdvanceSessionMap.remove(msg.sessionId().getValue().toString());
        } 
        
        return rFuture;
    } 
    
    public AgentStatus getStatus(Agent agent) {
        return null;
    }
    
    public AgentStatistics getAgentStatistics(Agent agent) {
        return null;
    }
    
    /**
     * MonitorStatistics is used as the future here; it is keyed by session id and failed and
     * removed on any send error, like the others.
     */
    @Override
    public MonitorStatistics getSingleTapStats(Agent agnt, AgentMsg msg) throws AgentCommException {        
        MonitorStatistics oldTapStatsFuture = tapStatsFutureMap.get(msg.sessionId().getValue().toString());
        if (oldTapStatsFuture != null) {
            return oldTapStatsFuture;
        }

        MonitorStatistics tapStatsFuture = new MonitorStatistics();
        ProtocolMessage agentMsgOut = MessageFactory.create(msg);

        try {
            tapStatsFutureMap.put(msg.sessionId().getValue().toString(), tapStatsFuture);
            
            AgentConnection conn = selectConnection(agnt);

            conn.send(agentMsgOut);
        } catch (Exception e) {
            log.error("send failed", e);
            tapStatsFuture.setFailure();
            tapStatsFutureMap.remove(msg.sessionId().getValue().toString());
        } 
        return tapStatsFuture;
        
    }

    /**
     * Keyed by agent name, not session id, so only one multi-tap statistics request per agent can
     * be pending; all the messages go out as one protocol message.
     */
    @Override
    public AgentStatistics getMultipleTapStats(Agent agnt, List<AgentMsg> msgs) throws AgentCommException {
        
        AgentStatistics oldAgntStatsFuture = agentStatsFutureMap.get(agnt.name());
        if (oldAgntStatsFuture != null) {
            return oldAgntStatsFuture;
        }

        AgentStatistics agntStatsFuture = new AgentStatistics();
        ProtocolMessage agentMsgOut = MessageFactory.create(agnt, msgs);
        try {
            agentStatsFutureMap.put(agnt.name(), agntStatsFuture);

            AgentConnection conn = selectConnection(agnt);
            conn.send(agentMsgOut);
        } catch (Exception e) {
            log.error("send failed", e);
            agntStatsFuture.setFailure();
            agentStatsFutureMap.remove(agnt.name());
        } 

        return agntStatsFuture;
    }
     
    /**
     * Shares resultFutureMap with sendMsg but keys it by agent name. Unlike the other senders, it
     * fails and removes the future and then throws MessagingException, so the caller never
     * receives the failed future.
     */
    @Override
    public ResultFuture sendConfig(Agent agent) throws AgentCommException, MessagingException {
        
        ResultFuture oldResFuture = resultFutureMap.get(agent.name());
        if (oldResFuture != null) {
            return oldResFuture;
        }
        
        ResultFuture rFuture = new ResultFuture();
        ProtocolMessage agentMsgOut = MessageFactory.create(agent);

        try {
            resultFutureMap.put(agent.name(), rFuture);

            AgentConnection conn = selectConnection(agent);
            conn.send(agentMsgOut);
        } catch (Exception e) {
            log.error("send config failed", e);
            rFuture.setFailure();
            resultFutureMap.remove(agent.name());
            throw new MessagingException();
        } 

        return rFuture;
    }

    /**
     * Keyed by session id in syncFutureMap; tapState is passed to MessageFactory.createSync and
     * becomes part of the outgoing sync message.
     */
    @Override
    public ResultFuture syncAgent(Agent agent, AgentMsg agtMsg, String tapState) {
        
        ResultFuture oldResFuture = syncFutureMap.get(agtMsg.sessionId().getValue().toString());
        if (oldResFuture != null) {
            return oldResFuture;
        }
        
        ResultFuture rFuture = new ResultFuture();
        ProtocolMessage agentMsgOut = MessageFactory.createSync(agtMsg, tapState);

        try {
            syncFutureMap.put(agtMsg.sessionId().getValue().toString(), rFuture);
            
            AgentConnection conn = selectConnection(agent);
            conn.send(agentMsgOut);
            log.info("Sync sessions: Sent message");
        } catch (Exception e) {
            log.error("Sync sessions failed to send a message", e);
            rFuture.setFailure();
            syncFutureMap.remove(agtMsg.sessionId().getValue().toString());
        } 
        return rFuture;
    }
    
    /**
     * Same flow as sendMsg, using pktFutureMap so packet requests are tracked apart from other
     * requests for the same session.
     */
    @Override
    public ResultFuture sendPktReqMsg(Agent agnt, AgentMsg msg) 
                        throws AgentCommException {
    
        ResultFuture oldResFuture = pktFutureMap.get(msg.sessionId().getValue().toString());
        if (oldResFuture != null) {
            return oldResFuture;
        }

        ResultFuture rFuture = new ResultFuture();
        ProtocolMessage agentMsgOut = MessageFactory.create(msg);

        try {
            pktFutureMap.put(msg.sessionId().getValue().toString(), rFuture);

            AgentConnection conn = selectConnection(agnt);
            conn.send(agentMsgOut);
        } catch (Exception e) {
            log.error("send failed", e);
            rFuture.setFailure();
            pktFutureMap.remove(msg.sessionId().getValue().toString());
        } 

        return rFuture;
    }
    /**
     * The list allows duplicates, so a listener added twice is notified twice per event.
     */
    @Override
    public void addListener(CommunicatorListener listener) {
        listenersList.add(listener);
    }
    
    @Override
    public void removeListener(CommunicatorListener listener) {
        listenersList.remove(listener);
    }
    
    /**
     * Reads the dynamic reference, so callers can get null whenever the agent service is unbound.
     */
    public AgentService agentSrvc() {
        return agentSrvc;
    }

    public EventService eventSrvc() {
        return eventService;
    }

    /**
     * Same flow as sendMsg, using analyticsFutureMap for analytics requests.
     */
    @Override
    public ResultFuture sendAnalyticsReqMsg(Agent agnt, AgentMsg msg)
                    throws AgentCommException {
        
        ResultFuture oldResFuture = analyticsFutureMap.get(msg.sessionId().getValue().toString());
        if (oldResFuture != null) {
            return oldResFuture;
        }

        ResultFuture rFuture = new ResultFuture();
        ProtocolMessage agentMsgOut = MessageFactory.create(msg);

        try {
            analyticsFutureMap.put(msg.sessionId().getValue().toString(), rFuture);

            AgentConnection conn = selectConnection(agnt);
            conn.send(agentMsgOut);
        } catch (Exception e) {
            log.error("send failed", e);
            rFuture.setFailure();
            analyticsFutureMap.remove(msg.sessionId().getValue().toString());
        } 

        return rFuture;
    }
}
