/*
 * Pairs a TLV type with its value as text; both fields are final. ProtocolMessage.add builds these
 * from each non-null value's toString.
 */
package com.hp.mvisor.misc.agent.msg;

import com.hp.mvisor.misc.agent.AgentMsgType;

/** One type-length-value field of a message; the value is text. */
public class MessageTlv {

    private final AgentMsgType type;
    private final String value;

    public MessageTlv(AgentMsgType type, String value) {
        this.type = type;
        this.value = value;
    }

    public AgentMsgType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return type + "=" + value;
    }
}
