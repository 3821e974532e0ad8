/*
 * Handles agent context events from the communicator by running each one as a task on a
 * three-thread pool. Each task finds the agent by IP, records and persists the new status, and for
 * managed agents reconciles that agent's capture sessions. An active managed agent receives its
 * initial config, has failed sessions re-derived from their filter states, and then gets one
 * START_CAPTURE message per running session, each awaited before the next. An inactive managed
 * agent has its active or partial sessions marked failed.
 */
package com.hp.mvisor.adm.agent.impl;

import com.hp.monitor.dao.model.FiltersFilter;
import com.hp.monitor.dao.model.MonitorConfigFilter;
import com.hp.mvisor.adm.agent.AgentEvent;
import com.hp.mvisor.adm.agent.CommunicatorListener;
import com.hp.mvisor.common.agent.AgentOperationException;
import com.hp.mvisor.common.agent.MessagingException;
import com.hp.mvisor.common.config.MonitorConfig;
import com.hp.mvisor.common.config.MonitorState;
import com.hp.mvisor.misc.MvisorLog;
import com.hp.mvisor.misc.admin.OperatorDTO;
import com.hp.mvisor.misc.agent.Agent;
import com.hp.mvisor.misc.agent.AgentMsg;
import com.hp.mvisor.misc.agent.AgentMsgType;
import com.hp.mvisor.misc.agent.AgentStatus;
import com.hp.mvisor.misc.agent.DefaultAgent;
import com.hp.mvisor.misc.agent.ResultFuture;
import com.hp.mvisor.misc.config.DefaultMonitorConfig;
import com.hp.mvisor.misc.config.FiltersDTO;
import com.hp.mvisor.misc.config.SessionId;
import com.hp.mvisor.misc.eventlog.EventLogArea;
import com.hp.mvisor.misc.eventlog.EventLogSeverity;
import com.hp.util.NamedThreadFactory;
import com.hp.util.dao.ReadQuery;
import com.hp.util.filter.EqualityCondition;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;

class CommunicatorListenerHandler implements CommunicatorListener {
    private static final Logger log = MvisorLog.AGENT.getLogger();
    private static final String E_AGENT_SYNC = "error synchronizing agent";
    private static final String E_UPDATE_AGENT = "error updating agent";

    /**
     * Shared by every task; all database, messaging and event-log access goes through it.
     */
    private AgentManager agentMgr;

    /**
     * With three threads, up to three events run at once and the rest queue, so two events for the
     * same agent can be processed in parallel.
     */
    private ExecutorService execService = Executors.newFixedThreadPool(3,
            NamedThreadFactory.namedThreads("mvisor-communicatorListener"));

    CommunicatorListenerHandler(AgentManager agentMgr) {
        this.agentMgr = agentMgr;
    }

    /**
     * One task per event, holding the manager and the event it was submitted with.
     */
    static class RunnableThread implements Runnable {
        AgentManager agentMgr;
        AgentEvent context;

        public RunnableThread(AgentManager agentMgr, AgentEvent context) {
            this.agentMgr = agentMgr;
            this.context = context;
        }

        @Override
        public void run() {
            // The cast requires the manager to hold DefaultAgent instances.
            DefaultAgent agt = (DefaultAgent) agentMgr.getAgent(context.ipAddress());

            // An event for an IP the manager does not know is dropped without logging.
            if (agt == null) {
                return;
            }

            // The status is set before sync so that the agent update query in sync persists it.
            agt.setAgntStatus(context.status().value());
            log.debug("Agent Context Event occured status  : {} for agent : {}", agt.status(), agt.ip());
            // Sync failures have already been posted to the event log inside sync, so here they
            // are only logged and the task ends normally.
            try {
                sync(agt);
            } catch (AgentOperationException e) {
                log.error("Agent Context error occured status  : {} for agent : {}", agt.status(), agt.ip());
            }
        }

        /**
         * Finds every session whose agent equals agentId; query errors propagate to the caller.
         */
        private List<DefaultMonitorConfig> getTapConfigForGivenAgent(Long agentId) throws Exception {
            MonitorConfigFilter filter = new MonitorConfigFilter();
            filter.setAgentEqCondition(new EqualityCondition(agentId, EqualityCondition.Mode.EQUAL));
            return agentMgr.dataStoreService()
                    .execute(agentMgr.queryService().createFindTapConfigQuery(filter, null));
        }

        /**
         * Any failure is logged and yields null, which reCalculateSessionState treats the same as
         * an empty result.
         */
        public List<FiltersDTO> captureSessionFilters(String sessionId) {
            try {

                FiltersFilter filters = new FiltersFilter();
                log.info("Fetching filters for CaptureSession id:" + sessionId);
                filters.setTapConfigEqualityCondition(new EqualityCondition(sessionId, EqualityCondition.Mode.EQUAL));

                ReadQuery<List<FiltersDTO>> rq = agentMgr.queryService().createFindFiltersQuery(filters, null);
                return agentMgr.dataStoreService().execute(rq);

            } catch (Exception e) {
                log.error("Error while reading filters from Database");
            }

            return null;
        }

        /**
         * Every session of the agent is written back, changed or not. The catch sits outside the
         * loop, so one failing query skips the remaining sessions.
         */
        private void markSessionState(DefaultAgent agent) {
            List<DefaultMonitorConfig> sessionList = null;
            try {
                sessionList = getTapConfigForGivenAgent(agent.getId().getValue());
                for (DefaultMonitorConfig session : sessionList) {
                    // Status is compared as its string value, so the agent's status must hold
                    // AgentStatus values.
                    if (agent.status().equals(AgentStatus.INACTIVE.value())
                            && (session.getState().equals(MonitorState.ACTIVE) || session.getState()
                                    .equals(MonitorState.PARTIAL))) {
                        session.setState(MonitorState.FAILED);
                    } else if (agent.status().equals(AgentStatus.ACTIVE.value())
                            && session.getState().equals(MonitorState.FAILED)) {
                        // This call also writes the session itself, so a recalculated session is
                        // updated twice.
                        reCalculateSessionState(session);
                    }
                    agentMgr.dataStoreService().execute(agentMgr.queryService().createUpdateTapConfigQuery(session));
                }

            } catch (Exception e) {

                log.error("Database error while  updating the agent state change:{}", e);
            }
        }

        /**
         * Derives a session's state from its filters. Any status other than ACTIVE counts as
         * failed: ACTIVE, ACTIVE gives ACTIVE; ACTIVE, FAILED gives PARTIAL; FAILED, FAILED gives
         * FAILED.
         */
        void reCalculateSessionState(DefaultMonitorConfig session) {

            boolean active = false;
            boolean failed = false;

            MonitorState captureState = session.getState();
            List<FiltersDTO> sessionFilters = captureSessionFilters(session.getId().getValue().toString());
            // With no filters, the state is left unchanged and nothing is written here.
            if (sessionFilters == null || sessionFilters.size() == 0) {
                return;
            }
            for (FiltersDTO filter : sessionFilters) {
                // Filter status is a string, so it is matched against the enum constant's name.
                if (filter.getStatus().equals(MonitorState.ACTIVE.name())) {
                    active = true;
                } else {
                    failed = true;
                }
            }
            log.info("Recalulaed state :active: {} failed:{}", active, failed);
            if (active && !failed) {
                captureState = MonitorState.ACTIVE;
            } else if (active && failed) {
                captureState = MonitorState.PARTIAL;
            } else if (!active && failed) {
                captureState = MonitorState.FAILED;
            }

            // Write errors are logged and not rethrown, so the caller continues with the next
            // session.
            try {
                session.setState(captureState);
                agentMgr.dataStoreService().execute(agentMgr.queryService().createUpdateTapConfigQuery(session));
                log.info("Session Recalculated state updated in the DB:{}", captureState);
            } catch (Exception e) {
                log.error("Error while updating the session state on datapath reconnet,session id:{}, Error:{} ",
                        session.getId().getValue(), e);
            }
        }

        /**
         * Same query as captureSessionFilters, but it casts to DefaultMonitorConfig and lets
         * exceptions reach the caller.
         */
        private List<FiltersDTO> getFilters(MonitorConfig tc) throws Exception {
            FiltersFilter filters = new FiltersFilter();
            log.debug("Fetching macs for CaptureSessionid:" + ((DefaultMonitorConfig) tc).getId().getValue());
            filters.setTapConfigEqualityCondition(new EqualityCondition(((DefaultMonitorConfig) tc).getId()
                    .getValue().toString(), EqualityCondition.Mode.EQUAL));

            ReadQuery<List<FiltersDTO>> rq = agentMgr.queryService().createFindFiltersQuery(filters, null);
            return agentMgr.dataStoreService().execute(rq);
        }

        /**
         * Runs in two phases: persist the agent and push config or mark sessions, then, for
         * managed active agents only, replay running sessions. Unmanaged agents get only the
         * database update.
         */
        private void sync(DefaultAgent agent) throws AgentOperationException {

            try {
                // The agent row is written first, so the new status is stored even if sending
                // config later fails.
                agentMgr.dataStoreService().execute(agentMgr.queryService().createUpdateAgentQuery(agent));
                if (agent.managed().equals(AgentStatus.MANAGED.value())
                        && agent.status().equals(AgentStatus.ACTIVE.value())) {
                    // A MessagingException here posts an error event and throws, so session
                    // marking and replay never run.
                    agentMgr.communicatorService().sendConfig(agent);
                    log.debug("syncing updated initial config to Destination {}", agent.ip());
                    agentMgr.eventService().postEventLog(
                            "Capture destination synced with initial config for IP " + agent.ip(),
                            EventLogSeverity.INFO, EventLogArea.DESTINATION);
                    // Session states are adjusted only after the config has been sent.
                    markSessionState(agent);
                } else if (agent.managed().equals(AgentStatus.MANAGED.value())
                        && agent.status().equals(AgentStatus.INACTIVE.value())) {
                    markSessionState(agent);
                }

            } catch (MessagingException e) {
                log.debug("Failed to send initial config to Destination {}", agent.ip());
                agentMgr.eventService().postEventLog(
                        "Failed to sync initial config to destination with IP " + agent.ip(), EventLogSeverity.ERROR,
                        EventLogArea.DESTINATION);
                throw new AgentOperationException("error sending threshold config to destination");
            } catch (Exception e) {
                log.debug(E_UPDATE_AGENT);

                agentMgr.eventService().postEventLog(
                        "Failed to sync initial config to destination with IP " + agent.ip(), EventLogSeverity.ERROR,
                        EventLogArea.DESTINATION);
                throw new AgentOperationException(E_UPDATE_AGENT);
            }

            if (agent.managed().equals(AgentStatus.MANAGED.value())
                    && agent.status().equals(AgentStatus.ACTIVE.value())) {

                // send the agent sessions
                try {

                    log.debug("Fetching sessions for {}", agent.ip());
                    MonitorConfigFilter filter = new MonitorConfigFilter();
                    filter.setAgentEqCondition(new EqualityCondition(agent.getId().getValue(),
                            EqualityCondition.Mode.EQUAL));

                    // Sessions are re-read after markSessionState, so the messages carry the
                    // states it just wrote.
                    List<DefaultMonitorConfig> sessions = agentMgr.dataStoreService()
                            .execute(agentMgr.queryService().createFindTapConfigQuery(filter, null));

                    if (sessions != null && !sessions.isEmpty()) {

                        AgentMsg agtMsg = null;
                        AgentMsg agtAdvanceSessionMsg = null;
                        for (DefaultMonitorConfig session : sessions) {
                            // Sessions still CREATED or SCHEDULED have not started capturing, so
                            // nothing is sent for them.
                            if (session.getState() == MonitorState.CREATED || session.getState() == MonitorState.SCHEDULED) {

                                log.debug("Skipping sync for Capture Session {}\nBecause of the state {}",
                                        session.toString(), session.getState());
                                continue;
                            }
                            // A fresh START_CAPTURE message is built per session from its mode,
                            // sink file, source UDP port and id.
                            agtMsg = new AgentMsg(AgentMsgType.START_CAPTURE, session.mode(), session.tapSink()
                                    .sinkFile(), session.tapSink().tapSrcUdpPort(), session.getId(),
                                    new OperatorDTO("sdn", true));

                            log.debug("Syncing Capture Session {}", session.toString());
                            ResultFuture rf = null;

                            try {
                                List<FiltersDTO> rawDeviceList = getFilters(session);

                                log.debug("Filters content {}", rawDeviceList);
                                if (rawDeviceList != null && rawDeviceList.size() != 0) {
                                    // Only the first filter's target switch is used; the loop
                                    // breaks after one element.
                                    for (Iterator<FiltersDTO> iterator = rawDeviceList.iterator(); iterator.hasNext();) {
                                        FiltersDTO dto = iterator.next();
                                        log.debug("Switch IP {}", dto.getTargetSwitch());
                                        agtMsg.setSwitchIP(dto.getTargetSwitch());
                                        break;
                                    }
                                }

                                agtMsg.setDestIP(session.tapSink().sinkIp());
                                // The session's current state name travels with the message.
                                rf = agentMgr.communicatorService().syncAgent(agent, agtMsg, session.getState().name());

                            } catch (Exception e) {
                                log.error("Error reading the filter during start cleanup:{}", e);
                                // Rethrowing reaches the outer catch, which abandons the remaining
                                // sessions and throws AgentOperationException.
                                throw e;
                            }

                            log.debug("Synced Capture Session with state {}", session.getState());
                            if (rf != null) {
                                // Each reply is awaited before the next session is sent, and its
                                // status is passed with the agent to bailOutOnError.
                                agentMgr.awaitResponse(rf);
                                ResultFuture.MsgStatus status = rf.getStatus();
                                agentMgr.bailOutOnError(status, agent);
                            }

                        }

                        // Posted only after every session in the list has been handled without an
                        // exception.
                        agentMgr.eventService().postEventLog("Synced sessions to capture destination with IP " + agent.ip(),

                                EventLogSeverity.INFO, EventLogArea.DESTINATION);

                    } else {
                        log.debug("No Capture Sessions to sync with {}", agent.ip());

                    }

                } catch (Exception e) {
                    log.debug(E_AGENT_SYNC, e);
                    log.debug("Failed to sync sessions to Destination {}", agent.ip());
                    // The event service is checked for null only on this path; the earlier error
                    // paths call it directly.
                    if (agentMgr.eventService() != null) {
                        agentMgr.eventService().postEventLog(
                                "Failed to sync sessions to destination with IP " + agent.ip(), EventLogSeverity.ERROR,
                                EventLogArea.DESTINATION);
                    }
                    throw new AgentOperationException(E_AGENT_SYNC);
                }
            }
        }
    }

    /**
     * dummy implementation
     */
    public void agentDiskOverrun(Agent a) {
    }

    /**
     * dummy implementation
     */
    public void sessionInactivated(Agent a, SessionId sessionId) {
    }

    @Override
    public void agentContext(AgentEvent context) {
        // Returns at once; the event is handled later on a pool thread, so callers see no sync
        // errors.
        execService.submit(new RunnableThread(agentMgr, context));

    }

    /**
     * Previously submitted tasks still run, but any agentContext call after this is rejected by
     * the executor.
     */
    public void shutdown() {
        execService.shutdown();
    }

}
