// Stand-in for the SDN controller SDK's Id: called members only.
package com.hp.api;

/** The id of an object of type T, holding a value of type I. */
public final class Id<T, I> {

    private final I value;

    private Id(I value) {
        this.value = value;
    }

    public static <T, I> Id<T, I> valueOf(I value) {
        return new Id<T, I>(value);
    }

    public I getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
