// Stand-in for the SDN controller SDK's StringCondition: called members only.
package com.hp.util.filter;

import java.util.Objects;

/** A filter condition on a text. */
public class StringCondition {

    /** The modes of comparison; EQUAL is the only one used. */
    public enum Mode {
        EQUAL
    }

    private final String value;

    public StringCondition(String value, Mode mode) {
        this.value = value;
    }

    /** Whether the candidate is equal to the text. */
    public boolean matches(String candidate) {
        return Objects.equals(value, candidate);
    }

    @Override
    public String toString() {
        return "=" + value;
    }
}
