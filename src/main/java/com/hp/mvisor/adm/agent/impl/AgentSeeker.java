/*
 * Finds a single agent by IP address or by name by running a find query through the data store,
 * then re-checking each returned agent in memory and returning the first match. Some lookups also
 * require the agent's managed value to equal MANAGED, and one additionally requires status ACTIVE.
 * Query errors, empty results, no match and runtime exceptions during the scan all produce null
 * rather than an exception. The managed lookups are the exception to this: they call toString on
 * the address before querying, so a null address throws there.
 */
package com.hp.mvisor.adm.agent.impl;

import com.hp.agent.dao.model.AgentFilter;
import com.hp.agent.dao.model.AgentSortKey;
import com.hp.mvisor.dao.api.MvDataStoreService;
import com.hp.mvisor.dao.api.MvQueryService;
import com.hp.mvisor.misc.MvisorLog;
import com.hp.mvisor.misc.agent.AgentStatus;
import com.hp.mvisor.misc.agent.DefaultAgent;
import com.hp.util.SortSpecification;
import com.hp.util.dao.ReadQuery;
import com.hp.util.filter.EqualityCondition;
import com.hp.util.filter.StringCondition;
import com.hp.util.ip.IpAddress;

import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;

class AgentSeeker {
	private static final Logger log = MvisorLog.AGENT.getLogger();
	/**
	 * Concatenated directly with the filter and the sort specification in find's error log.
	 */
	private static final String E_AGENT_GET_DB = "error retrieving agent";
	


    /**
     * Accepts a null address, in which case the filter holds an equality condition with a null
     * value.
     */
    DefaultAgent getByIpAddress(IpAddress ipAddress, 
    						    MvDataStoreService dataStoreService,
    						    MvQueryService queryService) {
    	
    	DefaultAgent agent = null;
    	AgentFilter filter = new AgentFilter();
        if(ipAddress != null) {
        	filter.setAgentIpCondition(new EqualityCondition(ipAddress.toString(), EqualityCondition.Mode.EQUAL));
        } else{
        	filter.setAgentIpCondition(new EqualityCondition(null, EqualityCondition.Mode.EQUAL));
        }
        
        // Passes no sort specification, so the result order is whatever the query returns.
        List<DefaultAgent>agentList = this.find(filter, null, dataStoreService, queryService);

        if (agentList != null) {
	        try{
	        	if (!agentList.isEmpty()) {
	        		Iterator<DefaultAgent> it = agentList.iterator();
	        		while(it.hasNext()) {
	        			agent = it.next();
	        			// With a null ipAddress, no agent whose ip() is non-null can match, since
	        			// equals(null) is false under the Object contract.
	        			if (agent.ip().equals(ipAddress)) {
	        				return agent;
	        			}
	        		}
	        		return null;
	        	}else {
	        		return null;
	        	}
	        }catch (Exception e){
	        	log.info("no agents found");
	        	return null;
	        }
        }else {
        	return null;
        }
    }
    
    /**
     * Matches the name exactly, both in the query condition and in the case-sensitive
     * String.equals re-check; a null name matches nothing whose name() is non-null.
     */
    DefaultAgent getByName(String agentName, 
			MvDataStoreService dataStoreService,
			MvQueryService queryService) {
		AgentFilter filter = new AgentFilter();
		DefaultAgent agent = null;
		StringCondition condition = new StringCondition(agentName, StringCondition.Mode.EQUAL);
		filter.setAgentNameCondition(condition);
		List<DefaultAgent> agents = this.find(filter, null, dataStoreService, queryService);
		if (agents != null) {
			try{
				if (!agents.isEmpty()) {
					Iterator<DefaultAgent> it = agents.iterator();
					while(it.hasNext()) {
						agent = it.next();
						if (agent.name().equals(agentName)) {
							return agent;
						}
					}
					return null;
				}else {
					return null;
				}
			}catch (Exception e){
				log.info("no agents found");
				return null;
			}
		}else {
			return null;
		}

    }


    /**
     * Requires a non-null ipAddress. A match must also have managed() equal to
     * AgentStatus.MANAGED.value().
     */
    DefaultAgent getManagedByIpAddress(IpAddress ipAddress, 
			MvDataStoreService dataStoreService,
			MvQueryService queryService) {
    	DefaultAgent agent = null;
		AgentFilter filter = new AgentFilter();
		filter.setAgentIpCondition(new EqualityCondition(ipAddress.toString(), EqualityCondition.Mode.EQUAL));
		List<DefaultAgent> agents = this.find(filter, null, dataStoreService, queryService);
		if (agents != null) {
			try{
				if (!agents.isEmpty()){
					Iterator<DefaultAgent> it = agents.iterator();
					while(it.hasNext()) {
						agent = it.next();
						if ((agent.ip().equals(ipAddress)) && agent.managed().equals(AgentStatus.MANAGED.value())) {
							return agent;
						}
					}
					return null;
				}else {
					return null;
				}
			}catch (Exception e){
				log.info("no agents found");
				return null;
			}
		}else {
			return null;
		}
    }


    
    /**
     * Like getManagedByIpAddress, but a match must also have status() equal to
     * AgentStatus.ACTIVE.value(); the first agent meeting all three checks wins.
     */
    DefaultAgent getManagedAndConnectedAgentByIpAddress(IpAddress ipAddress, 
										    				MvDataStoreService dataStoreService,
										    				MvQueryService queryService) {
		AgentFilter filter = new AgentFilter();
		DefaultAgent agent = null;
		filter.setAgentIpCondition(new EqualityCondition(ipAddress.toString(), EqualityCondition.Mode.EQUAL));
		List<DefaultAgent> agents = this.find(filter, null, dataStoreService, queryService);
		if (agents != null) {
			try{
				if (!agents.isEmpty()) {
					Iterator<DefaultAgent> it = agents.iterator();
					while(it.hasNext()) {
                        agent = it.next();
						if ((agent.ip().equals(ipAddress)) &&
								agent.managed().equals(AgentStatus.MANAGED.value()) &&
								agent.status().equals(AgentStatus.ACTIVE.value())){
							return agent;
						}
					}
					return null;
				}else {
					return null;
				}
			}catch (Exception e){
				log.info("no agents found");
				return null;
			}
		}else {
			return null;
		}
    }
    
    /**
     * Returns null, not an empty list, when building or running the query throws; the lookup
     * methods above treat that the same as no agents found.
     */
    List<DefaultAgent> find(AgentFilter filter, 
    					    SortSpecification<AgentSortKey> sortSpecification, 
    					    MvDataStoreService dataStoreService,
    					    MvQueryService queryService) {
        List<DefaultAgent> agentList = null;
        ReadQuery<List<DefaultAgent>> query;
        try {
            query = queryService.createFindAgentQuery(filter, sortSpecification);
            agentList = dataStoreService.execute(query);
        } catch(Exception e) {
            log.error(E_AGENT_GET_DB+filter+sortSpecification, e);
        }
        return agentList;
    }

}
