// Stand-in for the SDN controller SDK's IpAddress: called members only.
package com.hp.util.ip;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/** An IPv4 or IPv6 address, compared by value; its text is the numeric address. */
public final class IpAddress implements Comparable<IpAddress> {

    /** Address families. */
    public enum Family {
        IPv4, IPv6
    }

    /** 0.0.0.0, for an address that could not be determined. */
    public static final IpAddress UNDETERMINED_IPv4 = new IpAddress(new byte[4]);

    private final InetAddress address;

    private IpAddress(byte[] bytes) {
        try {
            this.address = InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static IpAddress valueOf(InetAddress address) {
        return new IpAddress(address.getAddress());
    }

    public Family getFamily() {
        return address instanceof Inet4Address ? Family.IPv4 : Family.IPv6;
    }

    public boolean isLoopback() {
        return address.isLoopbackAddress();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IpAddress && address.equals(((IpAddress) o).address);
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }

    @Override
    public int compareTo(IpAddress o) {
        return Arrays.compareUnsigned(address.getAddress(), o.address.getAddress());
    }

    @Override
    public String toString() {
        return address.getHostAddress();
    }
}
