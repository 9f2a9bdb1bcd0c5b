package com.torrotro.deployit.engine.api.dto;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The mode the server runs in (normal or maintenance).
 */
@XmlRootElement(name = "server-state")
public class ServerState extends AbstractDto {

    private String currentMode;

    public String getCurrentMode() {
        return currentMode;
    }

    public void setCurrentMode(String currentMode) {
        this.currentMode = currentMode;
    }
}
