package com.hp.mvisor.misc.config;

/** A stored filter of a capture session: the switch it taps and its state there. */
public class FiltersDTO {

    private final String tapConfigId;
    private final String targetSwitch;
    private final String status;

    public FiltersDTO(String tapConfigId, String targetSwitch, String status) {
        this.tapConfigId = tapConfigId;
        this.targetSwitch = targetSwitch;
        this.status = status;
    }

    /** Id of the capture session the filter belongs to. */
    public String getTapConfigId() { return tapConfigId; }

    public String getTargetSwitch() { return targetSwitch; }

    /** A {@link com.hp.mvisor.common.config.MonitorState} name. */
    public String getStatus() { return status; }

    @Override
    public String toString() {
        return "{Filter: " + tapConfigId + ", switch=" + targetSwitch + ", " + status + "}";
    }
}
