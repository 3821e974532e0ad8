package com.hp.mvisor.misc.admin;

/** The user a capture session operation is done for. */
public class OperatorDTO {

    private final String name;
    private final boolean admin;

    public OperatorDTO(String name, boolean admin) {
        this.name = name;
        this.admin = admin;
    }

    public String name() { return name; }

    @Override
    public String toString() {
        return name;
    }
}
