package com.hp.mvisor.misc.admin;

/** A stored configuration: its type and its content. */
public class ConfigDTO {

    private final String configType;
    private final String content;

    public ConfigDTO(String configType, String content) {
        this.configType = configType;
        this.content = content;
    }

    public String getConfigType() { return configType; }

    public String content() { return content; }
}
