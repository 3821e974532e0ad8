package com.hp.mvisor.misc.agent;

/**
 * The operations sent to a capture agent, and the types of the TLVs of the
 * messages exchanged with it.
 */
public enum AgentMsgType {
    // operations
    START_CAPTURE, SUSPEND_CAPTURE, DELETE_CAPTURE, HARD_DELETE_CAPTURE, SESSION_STATS, TAP_PACKETS,
    INITIATE_ANALYSE, SYNC_ADVANCE,
    // request TLVs
    OPERATION, SESSION_ID, MODE, FILE_NAME, UDP_PORT, USER, SWITCH_IP, DEST_IP, AGENT_ID, THRESHOLDS,
    SYNC_CAPTURE, PASSPHRASE,
    // response TLVs ("sessionId:code", "code", "live:offline:disk"; SESSION_STATS "pkts:bytes:duration")
    STATUS, STATUS_NEW, AGENT_STATS
}
