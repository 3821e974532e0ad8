// Stand-in for the SDN controller SDK's PrimitiveUtils: called members only.
package com.hp.util;

/** Checks of primitive values. */
public final class PrimitiveUtils {

    private static final int U16_MAX = 0xffff;

    private PrimitiveUtils() {
    }

    /** Throws IllegalArgumentException unless the value fits an unsigned 16-bit number. */
    public static int verifyU16(int value) {
        if (value < 0 || value > U16_MAX) {
            throw new IllegalArgumentException("not a U16 value: " + value);
        }
        return value;
    }
}
