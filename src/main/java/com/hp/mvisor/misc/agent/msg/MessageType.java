package com.hp.mvisor.misc.agent.msg;

/** Type of a message exchanged with a capture agent; its ordinal is its code on the wire. */
public enum MessageType {
    // controller to agent
    PASSPHRASE, AGENT_MSG, CONFIG_MESSAGE, AGENT_STATS, AGENT_SYNC,
    // agent to controller
    SESSION_RESPONSE, SESSION_STATS_RESPONSE, AGENT_STATS_RESPONSE, CONFIG_MESSAGE_RESPONSE,
    TAP_PACKETS_RESPONSE, ANALYTICS_RESPONSE, AGENT_SYNC_RESPONSE, SYNC_ADVANCE_RESPONSE
}
