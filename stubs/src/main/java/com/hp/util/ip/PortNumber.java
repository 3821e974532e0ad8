// Stand-in for the SDN controller SDK's PortNumber: called members only.
package com.hp.util.ip;

/** A TCP or UDP port number. */
public final class PortNumber {

    private final int port;

    private PortNumber(int port) {
        this.port = port;
    }

    public static PortNumber valueOf(int port) {
        return new PortNumber(port);
    }

    @Override
    public String toString() {
        return String.valueOf(port);
    }
}
