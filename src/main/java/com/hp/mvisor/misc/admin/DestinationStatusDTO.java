package com.hp.mvisor.misc.admin;

/** Status of one destination of a capture session, as stored in its configuration (JSON). */
public class DestinationStatusDTO {

    private String destination;
    private String status;

    public String getDestination() { return destination; }

    public String getStatus() { return status; }
}
