/*
 * Keeps all rows in concurrent in-memory collections and returns lambdas as queries. Each create
 * method captures its arguments and does no work until the query is executed. Agents are the only
 * rows this class writes itself, keyed by ids taken from a counter. Capture sessions, filters and
 * configurations are only read or replaced here. The accessors return the live lists, so rows
 * added through them appear in later queries.
 */
package com.hp.mvisor.dao.impl;

import com.hp.admin.dao.model.ConfigFilter;
import com.hp.agent.dao.model.AgentFilter;
import com.hp.agent.dao.model.AgentSortKey;
import com.hp.api.Id;
import com.hp.monitor.dao.model.FiltersFilter;
import com.hp.monitor.dao.model.MonitorConfigFilter;
import com.hp.mvisor.dao.api.MvDataStoreService;
import com.hp.mvisor.dao.api.MvQueryService;
import com.hp.mvisor.misc.admin.ConfigDTO;
import com.hp.mvisor.misc.agent.Agent;
import com.hp.mvisor.misc.agent.DefaultAgent;
import com.hp.mvisor.misc.config.DefaultMonitorConfig;
import com.hp.mvisor.misc.config.FiltersDTO;
import com.hp.util.SortSpecification;
import com.hp.util.dao.ReadQuery;
import com.hp.util.dao.WriteQuery;
import com.hp.util.filter.EqualityCondition;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

/**
 * The application's data store, in memory: the capture destinations, and the
 * capture sessions, their filters and the configurations that the rest of the
 * application puts into {@link #tapConfigs()}, {@link #filters()} and
 * {@link #configs()}. Rows come in the order they were added; the sort
 * specifications are not used.
 */
@Component
@Service
public class MvDataStore implements MvDataStoreService, MvQueryService {

    /**
     * Source of agent ids. It starts at 0 and incrementAndGet makes the first id 1; it only grows,
     * so an id freed by a delete is not handed out again.
     */
    private final AtomicLong lastAgentId = new AtomicLong();
    /**
     * The skip-list map keeps agents in ascending id order. Since ids only grow, that is also the
     * order of adding, and it is the order find queries return.
     */
    private final Map<Long, DefaultAgent> agents = new ConcurrentSkipListMap<Long, DefaultAgent>();
    /**
     * Copy-on-write lists can be iterated while other threads write to them, at the cost of
     * copying the array on each write.
     */
    private final List<DefaultMonitorConfig> tapConfigs = new CopyOnWriteArrayList<DefaultMonitorConfig>();
    private final List<FiltersDTO> filters = new CopyOnWriteArrayList<FiltersDTO>();
    private final List<ConfigDTO> configs = new CopyOnWriteArrayList<ConfigDTO>();

    /** The capture sessions. */
    public List<DefaultMonitorConfig> tapConfigs() {
        return tapConfigs;
    }

    /** The filters of the capture sessions. */
    public List<FiltersDTO> filters() {
        return filters;
    }

    /** The stored configurations. */
    public List<ConfigDTO> configs() {
        return configs;
    }

    /**
     * Both execute overloads lock the same instance, so queries run through this store do not
     * interleave with each other.
     */
    @Override
    public synchronized <T> T execute(ReadQuery<T> query) {
        return query.execute();
    }

    @Override
    public synchronized <T> T execute(WriteQuery<T> query) {
        return query.execute();
    }

    /**
     * A null condition matches every value, so a criterion that is not set does not narrow the
     * result.
     */
    private static boolean holds(EqualityCondition condition, Object value) {
        return condition == null || condition.matches(value);
    }

    /**
     * Collects the matches into a new list, so a find query never hands out the stored collection
     * itself. The row objects in that list are the stored ones.
     */
    private static <T> List<T> select(Collection<T> rows, Predicate<T> filter) {
        return rows.stream().filter(filter).collect(Collectors.toList());
    }

    @Override
    public ReadQuery<List<DefaultAgent>> createFindAgentQuery(AgentFilter filter, SortSpecification<AgentSortKey> sort) {
        // The name condition is checked inline instead of through holds because it is a
        // StringCondition, not an EqualityCondition. The IP is compared in string form, or as null
        // when the agent has none. A filter with both conditions null keeps every agent, just like
        // a null filter.
        return () -> select(agents.values(), a -> filter == null
                || ((filter.getAgentNameCondition() == null || filter.getAgentNameCondition().matches(a.name()))
                    && holds(filter.getAgentIpCondition(), Objects.toString(a.ip(), null))));
    }

    @Override
    public WriteQuery<DefaultAgent> createAddAgentQuery(DefaultAgent agent) {
        return () -> {
            // The id is set on the caller's object. Running the same query twice stores that
            // object under two keys; for example, ids 1 and 2 both map to it, and it carries only
            // id 2.
            agent.setId(Id.valueOf(lastAgentId.incrementAndGet()));
            agents.put(agent.getId().getValue(), agent);
            return agent;
        };
    }

    @Override
    public WriteQuery<DefaultAgent> createUpdateAgentQuery(DefaultAgent agent) {
        // replace writes only when the id is already a key. For an unknown id nothing is stored
        // and the query yields null instead of the agent.
        return () -> agents.replace(agent.getId().getValue(), agent) == null ? null : agent;
    }

    @Override
    public WriteQuery<DefaultAgent> createDeleteAgentQuery(Id<Agent, Long> id) {
        // Yields the removed agent, or null when no agent had that id.
        return () -> agents.remove(id.getValue());
    }

    @Override
    public ReadQuery<List<DefaultMonitorConfig>> createFindTapConfigQuery(MonitorConfigFilter filter,
                                                                          SortSpecification<?> sort) {
        // Compares each session's agent id against the condition; a filter whose agent condition
        // is null keeps every session.
        return () -> select(tapConfigs, c -> filter == null || holds(filter.getAgentEqCondition(), c.getAgentId()));
    }

    @Override
    public WriteQuery<DefaultMonitorConfig> createUpdateTapConfigQuery(DefaultMonitorConfig config) {
        return () -> {
            // Matches on id value with equals, so every stored session with that id is replaced.
            // The config is returned even when no session matched and nothing changed.
            tapConfigs.replaceAll(c -> c.getId().getValue().equals(config.getId().getValue()) ? config : c);
            return config;
        };
    }

    @Override
    public ReadQuery<List<FiltersDTO>> createFindFiltersQuery(FiltersFilter filter, SortSpecification<?> sort) {
        return () -> select(filters, f -> filter == null
                || holds(filter.getTapConfigEqualityCondition(), f.getTapConfigId()));
    }

    @Override
    public ReadQuery<List<ConfigDTO>> createFindConfigQuery(ConfigFilter filter, SortSpecification<?> sort) {
        // Stored configurations are selected by their type string; a null type condition keeps all
        // of them.
        return () -> select(configs, c -> filter == null || holds(filter.getConfigTypeCondition(), c.getConfigType()));
    }
}
