/*
 * Builds query objects over the application's data store. Each method returns a ReadQuery or
 * WriteQuery for one kind of row: agents, capture session configurations, their filters, or stored
 * configurations. The returned object is run separately, so building it does not touch the data.
 */
package com.hp.mvisor.dao.api;

import com.hp.admin.dao.model.ConfigFilter;
import com.hp.agent.dao.model.AgentFilter;
import com.hp.agent.dao.model.AgentSortKey;
import com.hp.api.Id;
import com.hp.monitor.dao.model.FiltersFilter;
import com.hp.monitor.dao.model.MonitorConfigFilter;
import com.hp.mvisor.misc.admin.ConfigDTO;
import com.hp.mvisor.misc.agent.Agent;
import com.hp.mvisor.misc.agent.DefaultAgent;
import com.hp.mvisor.misc.config.DefaultMonitorConfig;
import com.hp.mvisor.misc.config.FiltersDTO;
import com.hp.util.SortSpecification;
import com.hp.util.dao.ReadQuery;
import com.hp.util.dao.WriteQuery;

import java.util.List;

/** Makes the queries of the application's data store; a null filter selects all rows. */
public interface MvQueryService {

    /**
     * The agent query is the only one with a typed sort key (AgentSortKey); the others accept
     * SortSpecification<?>.
     */
    ReadQuery<List<DefaultAgent>> createFindAgentQuery(AgentFilter filter, SortSpecification<AgentSortKey> sort);

    /** Stores the agent under a new id. */
    WriteQuery<DefaultAgent> createAddAgentQuery(DefaultAgent agent);

    /**
     * The agent's existing id selects the row to replace. In the in-memory store, an id that is
     * not stored makes the query yield null.
     */
    WriteQuery<DefaultAgent> createUpdateAgentQuery(DefaultAgent agent);

    /**
     * Deletion is by id alone; the Id's value is the key of the stored agent.
     */
    WriteQuery<DefaultAgent> createDeleteAgentQuery(Id<Agent, Long> id);

    ReadQuery<List<DefaultMonitorConfig>> createFindTapConfigQuery(MonitorConfigFilter filter, SortSpecification<?> sort);

    /**
     * Replaces the stored session that has the same id value as the given config.
     */
    WriteQuery<DefaultMonitorConfig> createUpdateTapConfigQuery(DefaultMonitorConfig config);

    ReadQuery<List<FiltersDTO>> createFindFiltersQuery(FiltersFilter filter, SortSpecification<?> sort);

    ReadQuery<List<ConfigDTO>> createFindConfigQuery(ConfigFilter filter, SortSpecification<?> sort);
}
