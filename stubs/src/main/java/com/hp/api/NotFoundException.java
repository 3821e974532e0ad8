// Stand-in for the SDN controller SDK's NotFoundException.
package com.hp.api;

/** Raised when the object asked for does not exist. */
public class NotFoundException extends RuntimeException {

    public NotFoundException(String message) {
        super(message);
    }
}
