/*
 * Holds the listen settings for the agent communicator as final fields; the nested Builder starts
 * from the defaults below, lets each setting be overridden, and then creates the instance.
 */
package com.hp.mvisor.adm.agent.impl;

import com.hp.util.PrimitiveUtils;
import com.hp.util.ip.IpAddress;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public class AgentCommunicatorConfig {

    /**
     * 1 * 1024 * 1024 = 1,048,576 bytes.
     */
    public static final int                         DEF_RCV_BUF_SIZE = 1 * 1024 * 1024;
    public static final int                         DEF_PORT = 56789;
    public static final int                         DEF_WORKER_COUNT = 1;
    
    
    
    /**
     * Null stands for all interfaces, which addrToString prints as "ALL".
     */
    private final Set<IpAddress>                    addresses;
    private final int                               rcvBufSize;
    private final int                               listenPort;
    private final int                               workerCount;
    
    public AgentCommunicatorConfig(Set<IpAddress> addresses,
            int listenPort, int rcvBufSize, int workerCount) {

        this.addresses = addresses;
        this.listenPort = listenPort;
        this.rcvBufSize = rcvBufSize;
        this.workerCount = workerCount;
    }
    
    private String addrToString() {
        return (addresses == null || addresses.size() == 0) ? "ALL" : addresses.toString();
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{Config: i/f=").append(addrToString()).append(",port=").append(listenPort);
        sb.append(",rcvBufSize=").append(rcvBufSize);
        sb.append(",workerCount=").append(workerCount);
        sb.append("}");
        return sb.toString();
    }
    
    public Set<IpAddress> addresses() {
        return addresses;
    }
    
    public int listenPort() {
        return listenPort;
    }
    
    public int rcvBufSize() {
        return rcvBufSize;
    }
    
    public int workerCount() {
        return workerCount;
    }
    
    
    /**
     * Two null sets count as equal, but a null set and an empty one differ; the Builder never
     * stores an empty set, so that case arises only through the public constructor.
     */
    boolean addressesDiffer(Set<IpAddress> oldAddrs) {
        if (addresses == null) {
            return oldAddrs != null;
        }
        return !(addresses.equals(oldAddrs));
    }
    
    public static class Builder {
        private Set<IpAddress> addresses  = null;
        private int listenPort = DEF_PORT;
        private int rcvBufSize = DEF_RCV_BUF_SIZE;
        private int workerCount = DEF_WORKER_COUNT;

        public AgentCommunicatorConfig build() {
            return new AgentCommunicatorConfig(
                    addresses, listenPort, rcvBufSize,
                    workerCount);
        }

        public Builder addresses(Set<IpAddress> addr) {
            // An empty set becomes null, meaning all interfaces. A non-empty set is copied into a
            // sorted, unmodifiable TreeSet, so later changes to the caller's set do not reach the
            // config.
            addresses = (addr == null || addr.isEmpty()) ? null : Collections.unmodifiableSet(new TreeSet<IpAddress>(addr));
            return this;
        }

        public Builder listenPort(int port) {
            // The port is passed to PrimitiveUtils.verifyU16 before it is stored.
            PrimitiveUtils.verifyU16(port);
            listenPort = port;
            return this;
        }
        
        /**
         * Buffer size and worker count are stored without any checks.
         */
        public Builder rcvBufSize(int size) {
            rcvBufSize = size;
            return this;
        }
        
        public Builder workerCount(int count) {
            workerCount = count;
            return this;
        }
        
    }
}
