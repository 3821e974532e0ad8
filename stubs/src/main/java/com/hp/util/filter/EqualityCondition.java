// Stand-in for the SDN controller SDK's EqualityCondition: called members only.
package com.hp.util.filter;

import java.util.Objects;

/** A filter condition on a value. */
public class EqualityCondition {

    /** The modes of comparison; EQUAL is the only one used. */
    public enum Mode {
        EQUAL
    }

    private final Object value;

    public EqualityCondition(Object value, Mode mode) {
        this.value = value;
    }

    /** Whether the candidate is equal to the value (both may be null). */
    public boolean matches(Object candidate) {
        return Objects.equals(value, candidate);
    }

    @Override
    public String toString() {
        return "=" + value;
    }
}
