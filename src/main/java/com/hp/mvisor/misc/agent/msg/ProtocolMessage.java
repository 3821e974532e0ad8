package com.hp.mvisor.misc.agent.msg;

import com.hp.mvisor.misc.agent.AgentMsgType;

import java.util.ArrayList;
import java.util.List;

/** A message exchanged with a capture agent: a header, then its TLVs in wire order. */
public class ProtocolMessage {

    /** The message header. */
    public static class Header {
        public final MessageType type;

        Header(MessageType type) {
            this.type = type;
        }
    }

    public final Header header;
    public final List<MessageTlv> tlv = new ArrayList<MessageTlv>();

    public ProtocolMessage(MessageType type) {
        this.header = new Header(type);
    }

    /** Appends a TLV holding the value's text; a null value is left out. */
    public ProtocolMessage add(AgentMsgType type, Object value) {
        if (value != null) {
            tlv.add(new MessageTlv(type, value.toString()));
        }
        return this;
    }

    /** The first TLV of the type, or null. */
    public MessageTlv getTlv(AgentMsgType type) {
        for (MessageTlv t : tlv) {
            if (t.getType() == type) {
                return t;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "{" + header.type + " " + tlv + "}";
    }
}
