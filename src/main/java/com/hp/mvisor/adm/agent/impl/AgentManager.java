/*
 * Manages capture destinations (agents). It creates, updates and deletes agent records through the
 * data store and query services. It sends capture-session commands to agents through the
 * communicator service, blocks on each reply, and turns any listed non-success status into an
 * AgentOperationException. Every lookup goes through an AgentSeeker, which is handed the current
 * data store and query service on each call. On activation it reconciles the record named by
 * LOCAL_AGENT with this host's non-loopback IPv4 addresses, and on deactivation it marks that
 * record DOWN. Additions and deletions are announced to registered CommunicatorListeners, and the
 * OSGi bind and unbind methods swap the volatile service references at runtime.
 */
package com.hp.mvisor.adm.agent.impl;

import cm.hp.mvisor.common.errors.MvErrorCodes;

import com.hp.admin.dao.model.ConfigFilter;
import com.hp.agent.dao.model.AgentFilter;
import com.hp.api.Id;
import com.hp.api.NotFoundException;
import com.hp.api.auth.Authentication;
import com.hp.monitor.dao.model.MonitorConfigFilter;
import com.hp.mvisor.adm.agent.AgentCommunicatorService;
import com.hp.mvisor.adm.agent.AgentInstallerService;
import com.hp.mvisor.adm.agent.AgentService;
import com.hp.mvisor.adm.agent.CommunicatorListener;
import com.hp.mvisor.adm.monitor.MonitorService;
import com.hp.mvisor.adm.service.EventService;
import com.hp.mvisor.common.agent.AgentCommException;
import com.hp.mvisor.common.agent.AgentOperationException;
import com.hp.mvisor.common.agent.MessagingException;
import com.hp.mvisor.common.config.AgentUpdateConflictException;
import com.hp.mvisor.common.config.MonitorMode;
import com.hp.mvisor.dao.api.MvDataStoreService;
import com.hp.mvisor.dao.api.MvQueryService;
import com.hp.mvisor.misc.CommandExecutor;
import com.hp.mvisor.misc.MvisorLog;
import com.hp.mvisor.misc.RemoteCommandExecutor;
import com.hp.mvisor.misc.admin.ConfigDTO;
import com.hp.mvisor.misc.admin.DestinationStatusDTO;
import com.hp.mvisor.misc.agent.Agent;
import com.hp.mvisor.misc.agent.AgentMonitorConfig;
import com.hp.mvisor.misc.agent.AgentMsg;
import com.hp.mvisor.misc.agent.AgentMsgType;
import com.hp.mvisor.misc.agent.AgentStatistics;
import com.hp.mvisor.misc.agent.AgentStatus;
import com.hp.mvisor.misc.agent.DefaultAgent;
import com.hp.mvisor.misc.agent.DefaultAgentThreshold;
import com.hp.mvisor.misc.agent.Deploy;
import com.hp.mvisor.misc.agent.MonitorStatistics;
import com.hp.mvisor.misc.agent.ResultFuture;
import com.hp.mvisor.misc.agent.ResultFuture.MsgStatus;
import com.hp.mvisor.misc.config.DefaultMonitorConfig;
import com.hp.mvisor.misc.config.SessionId;
import com.hp.mvisor.misc.eventlog.EventLogArea;
import com.hp.mvisor.misc.eventlog.EventLogSeverity;
import com.hp.sdn.adm.system.SystemInformationService;
import com.hp.sdn.auth.SharedSecret;
import com.hp.sdn.system.SystemInformation;
import com.hp.util.dao.WriteQuery;
import com.hp.util.filter.EqualityCondition;
import com.hp.util.filter.StringCondition;
import com.hp.util.ip.IpAddress;
import com.hp.util.json.JSON;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;

/**
 * Implementation of Agent Management business Logic, used to manage capture
 * destination
 * 
 */
@Component(immediate = true)
@Service
public class AgentManager implements AgentService {

	private static final Logger log = MvisorLog.AGENT.getLogger();

	/**
	 * Used as the AgentOperationException message when a required argument is null, or when
	 * getAgentStats gets an empty session list.
	 */
	private static final String E_INVAL_PARAM = "e_null_param";
	private static final String E_ADD_AGENT = "error adding agent";
	private static final String E_UPDATE_AGENT = "error updating agent";
	private static final String E_AGENT_DELETE_DB = "error deleting agent";
	private static final String I_AGENT_NOT_FOUND = "agent is not found in db";
	/**
	 * Upper bound for awaitResponse: 10000 ms, which is 10 seconds. When the wait ends, the
	 * future's status is judged as it stands, so a status still PENDING becomes TIMEOUT_ERROR in
	 * bailOutOnError.
	 */
	private static final long MAX_BLOCKED_WAIT_MS = 10000;
	/**
	 * Read only by awaitAnalyticsResponse, so the pcap analysis request is given far longer than
	 * ordinary commands.
	 */
	private static final long MAX_ANALYTICS_BLOCKED_WAIT_MS = 2700000; // 45 mins
	/**
	 * Default thresholds written into a newly created local agent by addDefaultAgent.
	 * MAX_SESSION_LIMIT caps both live and offline taps, and MAX_FILE_SIZE is also used as the
	 * rollover limit.
	 */
	private static final int MAX_SESSION_LIMIT = 50;
	private static final int MAX_FILE_SIZE = 500;
	private static final int MAX_FILES = 10;
	/**
	 * Name of this host's default agent record. Lookups by this name drive addLocalAgent,
	 * configureDefaultLocalAgent and deactivate.
	 */
	private static final String LOCAL_AGENT = "localAgent";
	/**
	 * addDefaultAgent uses this value as both the session inactive timeout and the traffic rate
	 * limit.
	 */
	public static final int DEF_LIMIT = 100;
	private static final String E_CONNECTING_AGENT = "Error while connecting default local agent from NB-REST layer";

	/**
	 * Registered with whichever communicator service is bound, and removed again on unbind or
	 * deactivate. It is built with a reference to this manager.
	 */
	private CommunicatorListenerHandler listener = new CommunicatorListenerHandler(
			this);
	/**
	 * Performs all agent lookups and can be replaced through setAgentSeeker. It holds no service
	 * references itself: each call passes in the current data store and query service.
	 */
	private AgentSeeker seek = new AgentSeeker();
	/**
	 * Receives this manager and does the actual install and upload work for deployAgent and
	 * uploadDebian.
	 */
	private AgentDeployer deployer = new AgentDeployer(this);

	/**
	 * Copy-on-write, so postAgentEvent can iterate while other threads add or remove listeners,
	 * with no locking and no ConcurrentModificationException.
	 */
	private List<CommunicatorListener> agentListenersList = new CopyOnWriteArrayList<CommunicatorListener>();

	/**
	 * Optional and dynamic, so this reference may be null. deactivate and both remove methods
	 * check it before use.
	 */
	@Reference(name = "AgentCommunicatorService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_UNARY)
	private volatile AgentCommunicatorService acs;

	/**
	 * Mandatory references are still dynamic. The fields are volatile so that a rebind made on the
	 * framework thread is seen by request threads without locking.
	 */
	@Reference(name = "MvDataStoreService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile MvDataStoreService dataStoreService;

	@Reference(name = "MvQueryService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile MvQueryService queryService;

	@Reference(name = "EventService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile EventService eventService;

	@Reference(name = "TapService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile MonitorService tapService;

	@Reference(name = "SystemInformationService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile SystemInformationService siService;

	/**
	 * Optional, so it may be null. Both calls to modifyAgentConfig sit inside try blocks that
	 * catch any exception.
	 */
	@Reference(name = "AgentInstallerService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_UNARY)
	private volatile AgentInstallerService ais;

	/**
	 * Supplies the service token that getAuthToken hands to the deployer.
	 */
	@Reference(name = "SharedSecret", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile SharedSecret sharedSecret;

	/* various bind methods for dependent services of agent management */
	protected void bindMvDataStoreService(MvDataStoreService service) {
		this.dataStoreService = service;
	}

	protected void unbindMvDataStoreService(MvDataStoreService service) {
		// Clears the field only when the departing service is the one held. An unbind that arrives
		// after a replacement bind therefore leaves the new reference in place.
		if (this.dataStoreService == service) {
			this.dataStoreService = null;
		}
	}

	protected void bindMvQueryService(MvQueryService service) {
		this.queryService = service;
	}

	protected void unbindQueryService(MvQueryService service) {
		if (this.queryService == service) {
			this.queryService = null;
		}
	}

	void bindEventService(EventService service) {

		this.eventService = service;
		log.info("bind to eventService");
	}

	void unbindEventService(EventService service) {
		if (this.eventService == service)
			this.eventService = null;
	}

	void bindTapService(MonitorService service) {

		this.tapService = service;
		log.info("bind to monitorService");
	}

	void unbindTapService(MonitorService service) {
		if (this.tapService == service)
			this.tapService = null;
	}

	void bindSystemInformationService(SystemInformationService service) {

		this.siService = service;
		log.info("bind to siService");
	}

	void unbindSystemInformationService(SystemInformationService service) {
		if (this.siService == service)
			this.siService = null;
	}

	/*
	 * activate method for agent management, registers the default local
	 * agent.
	 */
	@Activate
	void activate() {
		// Runs each time the component activates, so the local agent record is reconciled with the
		// host's current addresses.
		addLocalAgent();
	}

	/*
	 * de-activate method for agent management, called when destroying bundles
	 * services
	 */
	@Deactivate
	void deactivate() {
		// Detach the listener before shutting it down, so no further communicator callbacks reach
		// it.
		if (acs != null) {
			acs.removeListener(listener);
		}
		listener.shutdown();

		// Marks the local agent record DOWN. If no such record exists nothing is written, and a
		// failed update is only logged so deactivation still completes.
		DefaultAgent agt = seek.getByName(LOCAL_AGENT, dataStoreService,
				queryService);
		if (agt != null) {
			agt.setAgntStatus(AgentStatus.DOWN.value());

			try {
				WriteQuery<DefaultAgent> updateAgentQ = queryService
						.createUpdateAgentQuery(agt);
				dataStoreService.execute(updateAgentQ);

			} catch (Exception e) {
				log.info(E_UPDATE_AGENT);
			}
		}
	}

	/*
	 * Different bind methods which are called when respective consumers bind to
	 * this service
	 */
	protected void bindAgentCommunicatorService(AgentCommunicatorService cs) {
		// Moves the listener from any previously bound communicator to the new one, so callbacks
		// come from exactly one communicator at a time.
		if (this.acs != null)
			this.acs.removeListener(listener);

		this.acs = cs;
		this.acs.addListener(listener);
	}

	protected void unbindAgentCommunicatorService(AgentCommunicatorService cs) {
		// Ignores the unbind of a communicator that is no longer the bound one, which is the case
		// when a replacement was bound first.
		if (this.acs != cs)
			return;

		this.acs.removeListener(listener);
		this.acs = null;
	}

	protected void bindAgentInstallerService(AgentInstallerService cs) {
		this.ais = cs;
	}

	protected void unbindAgentInstallerService(AgentInstallerService cs) {
		if (this.ais != cs)
			return;

		this.ais = null;
	}

	protected void setAgentSeeker(AgentSeeker s) {
		this.seek = s;
	}

	/**
	 * These accessors return the current service references. Each may return null while its
	 * service is unbound.
	 */
	protected AgentSeeker agentSeeker() {
		return this.seek;
	}

	protected MvQueryService queryService() {
		return this.queryService;
	}

	protected MvDataStoreService dataStoreService() {
		return this.dataStoreService;
	}

	protected AgentCommunicatorService communicatorService() {
		return this.acs;
	}

	protected EventService eventService() {
		return this.eventService;
	}

	protected AgentInstallerService agentInstallerService() {
		return this.ais;
	}

	/**
	 * Supplies the token for deployAgent. If no authentication is available, the call stops with a
	 * RuntimeException before any deployment starts.
	 */
	private String getAuthToken() {
		Authentication auth = sharedSecret.auth();

		if (auth == null) {
			throw new RuntimeException("Service Token not found");
		}
		return auth.token();
	}

	/* Interfaces defined here */
	@Override
	public Agent add(Agent agent) throws NullPointerException {

		// Insertion is skipped when a record with the same name already exists. The argument is
		// returned either way, so the result does not show which case happened.
		DefaultAgent agt = seek.getByName(agent.name(), dataStoreService,
				queryService);
		if (agt == null) {
			try {
				// The cast requires a DefaultAgent. A ClassCastException, like any failure of the
				// write or the event log, is caught below and rethrown as
				// NullPointerException(E_ADD_AGENT).
				WriteQuery<DefaultAgent> addAgentQ = queryService
						.createAddAgentQuery((DefaultAgent) agent);
				dataStoreService.execute(addAgentQ);
				eventService.postEventLog("Capture destination added with IP "
						+ agent.ip(), EventLogSeverity.INFO,
						EventLogArea.DESTINATION);
				// Listeners hear about the addition only after both the store write and the event
				// log have succeeded.
				postAgentEvent(new AgentContext(agent.ip(), AgentStatus.ADDED));

			} catch (Exception e) {
				log.info(E_ADD_AGENT);
				throw new NullPointerException(E_ADD_AGENT);
			}
		}
		return agent;
	}

	@Override
	public Agent update(Agent agent) throws NullPointerException,
			AgentUpdateConflictException, AgentOperationException {

		// An unknown name changes nothing and returns null.
		DefaultAgent agt = seek.getByName(agent.name(), dataStoreService,
				queryService);
		if (agt != null) {

			List<DefaultMonitorConfig> tapConfigList = null;
			try {
				// An agent referenced by any monitor config cannot be updated. A failed lookup
				// becomes NullPointerException, and a non-empty result becomes
				// AgentUpdateConflictException.
				tapConfigList = getTapConfigForGivenAgent(agt.getId()
						.getValue());
			} catch (Exception e1) {
				throw new NullPointerException(E_UPDATE_AGENT);
			}

			if (tapConfigList != null && tapConfigList.size() > 0) {
				throw new AgentUpdateConflictException();
			}

			// Only the thresholds and the managed flag come from the argument. The stored name, IP
			// and status are kept.
			agt.setAgntThresh(agent.thresholds());
			agt.setAgntFlag(agent.managed());

			try {
				dataStoreService.execute(queryService
						.createUpdateAgentQuery(agt));
				eventService
						.postEventLog(
								"Capture destination threshold values updated with IP "
										+ agt.ip(), EventLogSeverity.INFO,
								EventLogArea.DESTINATION);

				// The new thresholds are pushed at once only to an agent that is both managed and
				// ACTIVE. For any other agent the change is only written to the store.
				if (agt.managed().equals(AgentStatus.MANAGED.value())
						&& agt.status().equals(AgentStatus.ACTIVE.value())) {

					acs.sendConfig(agt);
					log.info(
							"synced updated initial config to Destination {}",
							agt.ip());
					eventService
							.postEventLog(
									"Capture destination threshold values synced with IP "
											+ agt.ip(), EventLogSeverity.INFO,
									EventLogArea.DESTINATION);
				}
			} catch (MessagingException e) {
				// Here the store write has already succeeded, so the update stays saved but
				// unsynced, and the caller gets AgentOperationException.
				log.info("Failed to sync initial config to Destination {}",
						agt.ip());
				if (eventService != null) {
					eventService
							.postEventLog(
									"Failed to sync initial config to destination with IP "
											+ agt.ip(), EventLogSeverity.ERROR,
									EventLogArea.DESTINATION);
				}
				throw new AgentOperationException(
						"error syncing threshold config to destination");
			} catch (Exception e) {
				log.info(E_UPDATE_AGENT);
				throw new AgentOperationException(E_UPDATE_AGENT);
			}

		}
		return agt;
	}

	@Override
	public Agent remove(IpAddress agentIp) {

		// Deletes the record first, then drops the live connection if one exists. A failure is
		// only logged and the looked-up agent is still returned, so a non-null result does not
		// prove the record was deleted.
		DefaultAgent agt = seek.getByIpAddress(agentIp, dataStoreService,
				queryService);
		if (agt != null) {
			try {

				dataStoreService.execute(queryService
						.createDeleteAgentQuery(agt.getId()));

				if (acs != null && acs.isAgentConnected(agentIp)) {
					acs.removeConnection(agentIp);
				}

				eventService.postEventLog("Capture destination removed with IP "
						+ agt.ip(), EventLogSeverity.INFO,
						EventLogArea.DESTINATION);

				postAgentEvent(new AgentContext(agentIp, AgentStatus.DELETED));
			} catch (Exception e) {
				log.info(E_AGENT_DELETE_DB + agentIp, e);
			}

		}
		return agt;
	}

	@Override
	public String remove(String name) {
		// Returns null on success. It returns a message when configs reference the destination or
		// deletion fails, and throws NotFoundException for an unknown name.
		String msg = null;
		AgentFilter filter = new AgentFilter();
		filter.setAgentNameCondition(new StringCondition(name,
				StringCondition.Mode.EQUAL));

		DefaultAgent agt = seek.getByName(name, dataStoreService, queryService);
		if (agt != null) {
			try {

				// Refuses deletion while any monitor config references this agent. The returned
				// message is the only signal that nothing was deleted.
				List<DefaultMonitorConfig> tapConfigList = getTapConfigForGivenAgent(agt
						.getId().getValue());
				if (tapConfigList != null && tapConfigList.size() > 0) {
					return "Destination is configured in capture session";
				}
				dataStoreService.execute(queryService
						.createDeleteAgentQuery(agt.getId()));

				if (acs != null && acs.isAgentConnected(agt.ip())) {
					acs.removeConnection(agt.ip());
				}

				eventService.postEventLog("Capture destination removed with IP "
						+ agt.ip(), EventLogSeverity.INFO,
						EventLogArea.DESTINATION);

				postAgentEvent(new AgentContext(agt.ip(), AgentStatus.DELETED));
			} catch (Exception e) {
				log.error("error while removing {}", e);

				// Any failure after the lookup is logged and reported through this message instead
				// of an exception.
				msg = "Target destination delete error";
			}

			return msg;
		} else {
			throw new NotFoundException("Destination not found");
		}
	}

	/**
	 * gets all the TapConfig Domain objects for a given agent.
	 */
	private List<DefaultMonitorConfig> getTapConfigForGivenAgent(Long agentId)
			throws Exception {
		// Builds an equality filter on the agent id and runs it as a find query, so the result
		// lists the monitor configs that reference this agent. Store exceptions propagate to the
		// caller.
		MonitorConfigFilter filter = new MonitorConfigFilter();
		filter.setAgentEqCondition(new EqualityCondition(agentId,
				EqualityCondition.Mode.EQUAL));
		return dataStoreService.execute(queryService.createFindTapConfigQuery(
				filter, null));
	}

	@Override
	public Agent getAgent(IpAddress agentIp) throws NullPointerException {

		// Returns null when no agent has this address. Absence is logged only at trace level.
		Agent agt = seek.getByIpAddress(agentIp, dataStoreService, queryService);
		if (agt == null) {
			log.trace(I_AGENT_NOT_FOUND + ": " + agentIp);
		}

		return agt;
	}

	@Override
	public Agent getAgent(String agentName) throws NullPointerException {

		Agent agt = seek.getByName(agentName, dataStoreService, queryService);
		if (agt == null) {
			log.trace(I_AGENT_NOT_FOUND + ": " + agentName);
		}

		return agt;
	}

	@Override
	public Set<IpAddress> getControllerIPs() {
		Set<IpAddress> ips = new HashSet<IpAddress>();

		// Takes the first system whose role is "leader" (case-insensitive) and stops there. It
		// uses that system's address if non-empty, else every local non-loopback IPv4 address.
		// Example: systems [member, leader with empty address] yield all local IPv4 addresses;
		// with no leader the set is empty.
		Collection<SystemInformation> syis = siService.getSystems();

		for (SystemInformation syi : syis) {

			if (!syi.role().toString().equalsIgnoreCase("leader"))
				continue;
			if (syi.address() != null && !syi.address().toString().equals("")) {
				ips.add(syi.address());
				log.debug("getControllerIPs {}", syi.address().toString());
			} else

			{
				for (IpAddress ip : getSystemIpAddresses()) {
					log.debug("getControllerIP {}", ip.toString());
					ips.add(ip);
				}

			}
			break;
		}

		return ips;
	}

	@Override
	public Set<Agent> getAllAgents() {
		// Passes null for the first two arguments of find and copies the result into a HashSet, so
		// agents equal under equals collapse into one entry.
		List<DefaultAgent> alist = seek.find(null, null, dataStoreService,
				queryService);
		return new HashSet<Agent>(alist);
	}

	@Override
	public Agent getManagedAgent(IpAddress agentIp) {

		// Same as getAgent by address, but asks the seeker for the managed lookup.
		Agent agt = seek.getManagedByIpAddress(agentIp, dataStoreService,
				queryService);
		if (agt == null) {
			log.trace(I_AGENT_NOT_FOUND + ": " + agentIp);
		}

		return agt;
	}

	@Override
	public void syncAdvanceSessionInfo(Agent a, AgentMonitorConfig rawConfig)
			throws AgentCommException, AgentOperationException {
		// Null arguments are rejected before anything is sent.
		if (a == null || rawConfig == null) {
			throw new AgentOperationException(E_INVAL_PARAM);
		}
		log.debug("Agent syncAdvanceSessionInfo rawConfig {}", rawConfig);
		// Carries the switch IP, destination IP and session id, and is sent through the
		// advance-session path rather than sendMsg.
		AgentMsg agtMsg = new AgentMsg(AgentMsgType.SYNC_ADVANCE,
				rawConfig.getSwitchIP(), rawConfig.getDestIP(),
				rawConfig.sessionId());
		log.debug("AgentMsg msg {} ", agtMsg);
		ResultFuture rf = acs.sendAdvanceSessionMsg(a, agtMsg);

		// Waits up to 10 seconds and then converts the status, the same sequence informAgent uses.
		awaitResponse(rf);
		MsgStatus status = rf.getStatus();
		bailOutOnError(status, a);

	}

	@Override
	public void startTap(Agent a, AgentMonitorConfig rawConfig)
			throws AgentCommException, AgentOperationException {

		if (a == null || rawConfig == null) {
			throw new AgentOperationException(E_INVAL_PARAM);
		}

		// A scheduled session is sent to the agent as OFFLINE. The mode is changed on the caller's
		// own config object, so the caller sees OFFLINE afterwards too.
		if (rawConfig.mode().equals(MonitorMode.SCHEDULE)) {
			rawConfig.setMode(MonitorMode.OFFLINE);
		}

		log.debug("AgentCaptureSessionConfig rawConfig {}", rawConfig);
		AgentMsg agtMsg = new AgentMsg(AgentMsgType.START_CAPTURE,
				rawConfig.mode(), rawConfig.fileName(),
				rawConfig.udpSourcePort(), rawConfig.sessionId(),
				rawConfig.mvUser());
		log.debug("AgentMsg agtMsg {}", agtMsg);

		informAgent(a, agtMsg);

	}

	@Override
	public void stopTap(Agent a, Id<SessionId, UUID> sessionId)
			throws AgentCommException, AgentOperationException {
		if (a == null || sessionId == null) {
			throw new AgentOperationException(E_INVAL_PARAM);
		}
		// Suspend, delete and packet requests carry only the session id. Every other AgentMsg
		// field is null.
		AgentMsg agtMsg = new AgentMsg(AgentMsgType.SUSPEND_CAPTURE, null,
				null, null, sessionId, null);
		informAgent(a, agtMsg);

	}

	@Override
	public void deleteTap(Agent a, Id<SessionId, UUID> sessionId, boolean isHard)
			throws AgentCommException, AgentOperationException {
		AgentMsg agtMsg = null;
		if (a == null || sessionId == null) {
			throw new AgentOperationException(E_INVAL_PARAM);
		}
		// isHard selects HARD_DELETE_CAPTURE instead of DELETE_CAPTURE; nothing else differs.
		if (!isHard) {
			agtMsg = new AgentMsg(AgentMsgType.DELETE_CAPTURE, null, null,
					null, sessionId, null);
		} else {
			agtMsg = new AgentMsg(AgentMsgType.HARD_DELETE_CAPTURE, null, null,
					null, sessionId, null);
		}
		informAgent(a, agtMsg);
	}

	@Override
	public boolean deployAgent(IpAddress ipAddress, Deploy deploy)
			throws AgentCommException, AgentOperationException {

		// Builds a remote executor for the target address from the deploy settings. The deployer
		// receives it together with the service token, and its result is returned.
		CommandExecutor cmExe = new RemoteCommandExecutor(ipAddress.toString(),
				deploy);
		return deployer.deploy(ipAddress, cmExe, getAuthToken());
	}

	@Override
	public boolean uploadDebian(InputStream in, String filename) {
		return deployer.upload(in, filename);
	}

	@Override
	public void getTapPkts(Agent a, Id<SessionId, UUID> sessionId)
			throws AgentCommException, AgentOperationException {
		if (a == null || sessionId == null) {
			throw new AgentOperationException(E_INVAL_PARAM);
		}
		AgentMsg agtMsg = new AgentMsg(AgentMsgType.TAP_PACKETS, null, null,
				null, sessionId, null);

		// Packet requests use their own send method but the same 10-second wait and status check.
		ResultFuture rf = acs.sendPktReqMsg(a, agtMsg);

		awaitResponse(rf);
		MsgStatus status = rf.getStatus();
		bailOutOnError(status, a);

	}

	private void informAgent(Agent a, AgentMsg agtMsg)
			throws AgentCommException, AgentOperationException {
		// Common path for start, suspend and delete: send, block up to MAX_BLOCKED_WAIT_MS, then
		// turn the reply status into success or an exception.
		ResultFuture rf = acs.sendMsg(a, agtMsg);
		awaitResponse(rf);
		MsgStatus status = rf.getStatus();
		bailOutOnError(status, a);
	}

	protected void bailOutOnError(MsgStatus status, Agent a)
			throws AgentOperationException {
		// Returns normally for SUCCESS. Each status listed below throws AgentOperationException
		// carrying its matching error code, and PENDING maps to TIMEOUT_ERROR.
		if (status.equals(MsgStatus.SUCCESS)) {
			log.info("response from destination: {}", status.toString());
		} else {
			log.error("Failed Capture Session operation on Destination {}",
					a.ip());

			switch (status) {
			case SUCCESS:
				return;
			case FAILURE: {
				throw new AgentOperationException(MvErrorCodes.FAILURE);
			}
			case INVALID_OPERATION_REQUEST: {
				throw new AgentOperationException(
						MvErrorCodes.INVALID_OPERATION_REQUEST);
			}
			case INVALID_SESSION: {
				throw new AgentOperationException(
						MvErrorCodes.INVALID_SESSION);
			}
			case SESSION_EXISTS: {
				throw new AgentOperationException(
						MvErrorCodes.SESSION_EXISTS);
			}
			case PORT_INUSE: {
				throw new AgentOperationException(
						MvErrorCodes.PORT_INUSE);
			}
			case VERSION_MISMATCH: {
				throw new AgentOperationException(
						MvErrorCodes.VERSION_MISMATCH);
			}
			case DECODE_ERROR: {
				throw new AgentOperationException(
						MvErrorCodes.DECODE_ERROR);
			}
			case INVALID_USER: {
				throw new AgentOperationException(
						MvErrorCodes.INVALID_USER);
			}
			case INVALID_FILE_LOCATION: {
				throw new AgentOperationException(
						MvErrorCodes.INVALID_FILE_LOCATION);
			}
			// The status name and the error code name differ here: CAPTURE_FILE_EXISTS maps to
			// FILE_EXISTS_ERROR.
			case CAPTURE_FILE_EXISTS: {
				throw new AgentOperationException(
						MvErrorCodes.FILE_EXISTS_ERROR);
			}
			case CAPFILE_CREATION_FAILED: {
				throw new AgentOperationException(
						MvErrorCodes.CAPFILE_CREATION_FAILED);
			}
			case LIVE_SESSION_CREATE_ERROR: {
				throw new AgentOperationException(
						MvErrorCodes.LIVE_SESSION_CREATE_ERROR);
			}
			case MAX_TAPS_ERROR: {
				throw new AgentOperationException(
						MvErrorCodes.MAX_TAPS_ERROR);
			}
			case TSHARK_ERROR: {
				throw new AgentOperationException(
						MvErrorCodes.TSHARK_ERROR);
			}
			case CURL_ERROR: {
				throw new AgentOperationException(
						MvErrorCodes.CURL_ERROR);
			}
			case NO_PACKETS_ERROR: {
				throw new AgentOperationException(
						MvErrorCodes.NO_PACKETS_ERROR);
			}
			case ZIP_ERROR: {
				throw new AgentOperationException(
						MvErrorCodes.ZIP_ERROR);
			}
			case FAILED: {
				throw new AgentOperationException(
						MvErrorCodes.FAILED);
			}
			case PENDING: {
				throw new AgentOperationException(
						MvErrorCodes.TIMEOUT_ERROR);
			}

			// A status not listed is logged here and again after the switch. The method then
			// returns without throwing, so the caller continues.
			default:// fail
				log.error("Failed to match any known status: {}",
						status.toString());

			}
			log.error("\t failure due to {}", status.toString());
		}
	}

	protected void awaitResponse(ResultFuture future) {
		try {
			// After an interrupt, the thread's interrupt flag is set again so callers can still
			// see it. The caller then reads the status as it stands.
			future.await(MAX_BLOCKED_WAIT_MS);
		} catch (InterruptedException ex) {
			log.error("error during waiting for response");
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public MonitorStatistics getSessionStats(Agent a, Id<SessionId, UUID> sessionId)
			throws AgentOperationException {

		// The returned statistics object is itself the future: it is awaited, its status is
		// checked, and the same object is returned with its counters.
		MonitorStatistics tStats = null;
		if (a == null || sessionId == null) {
			throw new AgentOperationException(E_INVAL_PARAM);
		}
		AgentMsg agtMsg = new AgentMsg(AgentMsgType.SESSION_STATS, null, null,
				null, sessionId, null);
		try {
			tStats = acs.getSingleTapStats(a, agtMsg);
			awaitResponse(tStats);
			MsgStatus status = tStats.getStatus();
			// The counters are logged before the status check, so they also appear for failed
			// requests.
			log.info("session stats for id {} are {} ,{} ,{}",
					sessionId.getValue(), tStats.getPktsRecvd(),
					tStats.getBytesRecvd(), tStats.getDuration());
			bailOutOnError(status, a);
		} catch (AgentCommException e) {
			log.error("error during waiting for response");
			// Communication failures are rethrown as AgentOperationException with the original
			// message.
			throw new AgentOperationException(e.getMessage());
		}

		return tStats;
	}

	@Override
	public AgentStatistics getAgentStats(Agent a,
			List<Id<SessionId, UUID>> sid) throws AgentOperationException {
		AgentStatistics aStats = null;
		List<AgentMsg> listOfAgntMsg = new LinkedList<>();
		// One SESSION_STATS message is built per session id, in list order, and all of them go to
		// the agent in a single request.
		if (a == null || sid.isEmpty()) {
			throw new AgentOperationException(E_INVAL_PARAM);
		}
		for (Id<SessionId, UUID> sessionId : sid) {
			listOfAgntMsg.add(new AgentMsg(AgentMsgType.SESSION_STATS, null,
					null, null, sessionId, null));
		}
		try {
			aStats = acs.getMultipleTapStats(a, listOfAgntMsg);
			awaitResponse(aStats);
			MsgStatus status = aStats.getStatus();
			log.info("agent stats for agent {} and ip {} ", a.name(), a.ip());
			bailOutOnError(status, a);
		} catch (AgentCommException e) {
			log.error("error during waiting for response");
			throw new AgentOperationException(e.getMessage());
		}
		return aStats;
	}

	void addLocalAgent() {
		// Prefers a host address that already has a managed, connected agent. Otherwise it falls
		// back to the first host address and to the record named LOCAL_AGENT.
		List<IpAddress> ips = getSystemIpAddresses();
		IpAddress localAgentIp = null;
		DefaultAgent agt = null;
		for (IpAddress ip : ips) {
			agt = seek.getManagedAndConnectedAgentByIpAddress(ip,
					dataStoreService, queryService);
			if (agt != null) {
				localAgentIp = ip;
				break;
			}
		}
		if (localAgentIp == null) {
			localAgentIp = ips.isEmpty() ? null : ips.get(0);
			agt = seek.getByName(LOCAL_AGENT, dataStoreService, queryService);
		}

		log.info("localAgentIp {}", localAgentIp);

		// Three outcomes. With no record and an address, a default agent is created. With a record
		// but no address, the record is removed. With both and differing IPs, the record moves to
		// the new IP. Example: the record holds address A and the host now has only B, so it is
		// rewritten to B with status DEPLOYED.
		if (agt == null && localAgentIp != null) {
			log.info("Adding default localAgent as part of app install");
			addDefaultAgent(localAgentIp);
		}
		if (agt != null && localAgentIp == null) {
			// remove(String) returns a message instead of deleting when a monitor config still
			// references the record.
			remove(LOCAL_AGENT);
		}

		if (agt != null && localAgentIp != null
				&& !agt.ip().equals(localAgentIp)) {
			log.info("default agent ip varies from system IP");
			agt.setAgntIp(localAgentIp);
			agt.setAgntStatus(AgentStatus.DEPLOYED.value());

			try {
				WriteQuery<DefaultAgent> updateAgentQ = queryService
						.createUpdateAgentQuery(agt);
				dataStoreService.execute(updateAgentQ);

			} catch (Exception e) {
				log.info(E_UPDATE_AGENT);
				// This exception is not caught in this class, so a failed update propagates out of
				// activate.
				throw new NullPointerException(E_UPDATE_AGENT);
			}
			log.debug("Rewrite admip & agentip files with new system ip..");
			try {
				// The installer service is optional. Any failure rewriting the agent config,
				// including an unbound service, is printed and ignored.
				ais.modifyAgentConfig();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/*
	 * Called from the NB-REST layer to configure the default localAgent with
	 * the current system ip.
	 */
	public void configureDefaultLocalAgent() throws AgentOperationException {
		// Unlike addLocalAgent, this always uses the first host address and the record named
		// LOCAL_AGENT, and never removes the record. It rewrites the agent config on every call
		// and only logs a failure there.
		List<IpAddress> ips = getSystemIpAddresses();
		IpAddress localAgentIp = ips.isEmpty() ? null : ips.get(0);
		log.info("localAgentIp {}", localAgentIp);
		DefaultAgent agt = seek.getByName(LOCAL_AGENT, dataStoreService,
				queryService);
		if (agt == null && localAgentIp != null) {
			addDefaultAgent(localAgentIp);
		}

		if (agt != null && localAgentIp != null
				&& !agt.ip().equals(localAgentIp)) {
			log.info("default agent ip varies from system IP");
			agt.setAgntIp(localAgentIp);
			agt.setAgntStatus(AgentStatus.DEPLOYED.value());
			try {
				WriteQuery<DefaultAgent> updateAgentQ = queryService
						.createUpdateAgentQuery(agt);
				dataStoreService.execute(updateAgentQ);

			} catch (Exception e) {
				log.info(E_UPDATE_AGENT);
				// Here a failed store update is reported as AgentOperationException, where
				// addLocalAgent throws NullPointerException.
				throw new AgentOperationException(E_UPDATE_AGENT);
			}

		}
		log.info("Rewrite agent/conf files with new default agent ip..");
		try {
			ais.modifyAgentConfig();
		} catch (Exception e) {
			log.error(E_CONNECTING_AGENT);

		}

	}

	private void addDefaultAgent(IpAddress localAgentIp) {

		// Builds the default record with fixed thresholds, flagged MANAGED and with status
		// DEPLOYED.
		DefaultAgent lAgent = new DefaultAgent();
		DefaultAgentThreshold lAgtThresh = new DefaultAgentThreshold();
		lAgtThresh.setMaxFiles(MAX_FILES);
		lAgtThresh.setMaxFileSize(MAX_FILE_SIZE);
		lAgtThresh.setMaxLiveTaps(MAX_SESSION_LIMIT);
		lAgtThresh.setMaxOfflineTaps(MAX_SESSION_LIMIT);
		lAgtThresh.setRolloverLimit(MAX_FILE_SIZE);
		lAgtThresh.setSessionInactiveTimeout(DEF_LIMIT);
		lAgtThresh.setTrafficRateLimit(DEF_LIMIT);
		lAgent.setAgntName(LOCAL_AGENT);
		lAgent.setAgntIp(localAgentIp);
		lAgent.setAgntFlag(AgentStatus.MANAGED.value());
		lAgent.setAgntStatus(AgentStatus.DEPLOYED.value());
		lAgent.setAgntThresh(lAgtThresh);
		// add skips insertion when a record with this name already exists.
		add(lAgent);
		log.info("local agent added");
	}

	private List<IpAddress> getSystemIpAddresses() {
		List<IpAddress> ipAddresses = new ArrayList<IpAddress>();
		try {
			// Scans the interfaces that are up, in the platform's enumeration order, and keeps
			// only non-loopback IPv4 addresses. Callers that take element 0 depend on that order.
			// A SocketException returns whatever was collected so far, possibly an empty list.
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface
					.getNetworkInterfaces();

			while (networkInterfaces.hasMoreElements()) {
				NetworkInterface networkInterface = networkInterfaces
						.nextElement();
				if (networkInterface.isUp()) {
					Enumeration<InetAddress> addresses = networkInterface
							.getInetAddresses();
					while (addresses.hasMoreElements()) {
						IpAddress ipAddress = IpAddress.valueOf(addresses
								.nextElement());
						if (ipAddress.getFamily().equals(IpAddress.Family.IPv4)
								&& !ipAddress.isLoopback()) {
							ipAddresses.add(ipAddress);
						}
					}
				}
			}
		} catch (SocketException e1) {
			log.info("Socket Exception occured when trying to get interface ip");
		}
		return ipAddresses;
	}

	@Override
	public boolean authenticate(IpAddress agentIp, String passphrase) {

		// Delegates to the communicator service.
		return acs.authenticateAgent(agentIp, passphrase);
	}

	@Override
	public List<DestinationStatusDTO> getSessionDestnationsStatus(String sid) {
		List<DestinationStatusDTO> result = new ArrayList<DestinationStatusDTO>();

		// Config records are filtered by type equal to the session id, and only the first match's
		// content is parsed as a JSON list. A failed lookup or no match returns the initial empty
		// list.
		ConfigFilter configFilter = new ConfigFilter();
		log.info("Configuration filter for the session id:{}", sid);

		configFilter.setConfigTypeCondition(new EqualityCondition(sid,
				EqualityCondition.Mode.EQUAL));
		List<ConfigDTO> dtoList = null;
		try {
			dtoList = this.dataStoreService.execute(queryService
					.createFindConfigQuery(configFilter, null));
		} catch (Exception e1) {
			log.error("error while getting configuration by Type", e1);
			dtoList = null;
		}

		if (dtoList != null && !dtoList.isEmpty()) {

			result = JSON.fromJsonList(dtoList.get(0).content(),
					DestinationStatusDTO.class);
		}

		return result;

	}

	public void addListener(CommunicatorListener listener) {
		agentListenersList.add(listener);
	}

	public void removeListener(CommunicatorListener listener) {
		agentListenersList.remove(listener);
	}

	/**
	 * Runs synchronously on the caller's thread, inside add's and remove's try blocks. A listener
	 * that throws stops the remaining listeners, and the exception lands in that caller's catch.
	 */
	private void postAgentEvent(AgentContext context) {
		log.trace("Agent size:{}", agentListenersList.size());
		log.trace("Agent size:{}", agentListenersList);
		if (agentListenersList.size() > 0) {

			for (CommunicatorListener listener : agentListenersList) {
				listener.agentContext(context);
			}
		}
	}

	@Override
	public List<DefaultMonitorConfig> getMonitorConfigForGivenAgent(
			Agent agent) {
		// Returns null when the lookup fails, as opposed to an empty list when no configs match.
		// The cast requires a DefaultAgent.
		List<DefaultMonitorConfig> tapConfigList = null;
		try {
			tapConfigList = getTapConfigForGivenAgent(((DefaultAgent) agent)
					.getId().getValue());
		} catch (Exception e) {
			log.error("Error while getting monitor config for destiantion");
		}

		return tapConfigList;
	}

	IpAddress getControllerAddress() {
		// The first local non-loopback IPv4 address, or null when there is none.
		List<IpAddress> ips = getSystemIpAddresses();
		return ips.isEmpty() ? null : ips.get(0);
	}

	@Override
	public boolean checkIfADAgentExists() {
		log.trace("Trying to check the NV-AD Agent file in the debian path");
		// Looks for a fixed zip file name under the installer's path. A null path or a missing
		// file gives false. Any exception, including one from an unbound installer service, posts
		// an error event and gives false.
		try {
			String adAgentPath = agentInstallerService()
					.getAbsolutePathForADAgent();
			log.debug("The absolute path is {}", adAgentPath);
			if (adAgentPath == null)
				return false;
			File adAgentFile = new File(adAgentPath + "/NVADAgent.zip");
			if (!adAgentFile.exists()) {
				return false;
			} else
				return true;
		} catch (Exception e) {
			eventService.postEventLog(
					"Error while downloading the Network Visualizer AD Agent",
					EventLogSeverity.ERROR, EventLogArea.CONFIGURATION);
			return false;
		}
	}

	@Override
	public File downloadADAgent() {
		try {
			// Same path and file checks as checkIfADAgentExists. An INFO event is posted only when
			// the file is found and returned.
			String adAgentPath = agentInstallerService()
					.getAbsolutePathForADAgent();
			if (adAgentPath == null)
				return null;
			File adAgentFile = new File(adAgentPath + "/NVADAgent.zip");
			if (!adAgentFile.exists()) {
				return null;
			} else {
				eventService
						.postEventLog(
								"Network Visualizer AD Agent is ready to be downloaded",
								EventLogSeverity.INFO, EventLogArea.CONFIGURATION);
				return adAgentFile;
			}
		} catch (Exception e) {
			eventService.postEventLog(
					"Error while downloading the Network Visualizer AD Agent",
					EventLogSeverity.ERROR, EventLogArea.CONFIGURATION);
			return null;

		}

	}

	public void initiatePcapAnanlyse(Agent a, Id<SessionId, UUID> sessionId)
			throws AgentCommException, AgentOperationException {
		// Rejects null arguments before sending the analysis request.
		if (a == null || sessionId == null) {
			throw new AgentOperationException(E_INVAL_PARAM);
		}
		AgentMsg agtMsg = new AgentMsg(AgentMsgType.INITIATE_ANALYSE, null,
				null, null, sessionId, null);

		ResultFuture rf = acs.sendAnalyticsReqMsg(a, agtMsg);

		// Waits up to MAX_ANALYTICS_BLOCKED_WAIT_MS instead of the 10-second limit, then converts
		// the status like the other commands.
		awaitAnalyticsResponse(rf);
		MsgStatus status = rf.getStatus();
		bailOutOnError(status, a);

	}

	protected void awaitAnalyticsResponse(ResultFuture future) {
		try {
			// Same interrupt handling as awaitResponse, differing only in the timeout.
			future.await(MAX_ANALYTICS_BLOCKED_WAIT_MS);
		} catch (InterruptedException ex) {
			log.error("error during waiting for response");
			Thread.currentThread().interrupt();
		}

	}

	protected void unbindMvQueryService(MvQueryService service) {
		// Clears the query service only when the departing instance is the bound one.
		if (this.queryService == service) {
			this.queryService = null;
		}
	}

	protected void bindSharedSecret(SharedSecret sharedSecret) {
		// Replaces the source of service tokens used by getAuthToken.
		this.sharedSecret = sharedSecret;

	}

	protected void unbindSharedSecret(SharedSecret secret) {

		// Clears the reference only when the departing instance is the one held.
		if (this.sharedSecret == secret) {
			this.sharedSecret = null;
		}

	}

}
