package com.torrotro.deployit.engine.api.dto;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Whether a satellite answers and whether its plugins match the server's. A satellite that did
 * not answer is not available.
 */
@XmlRootElement(name = "satellite-info")
public class SatelliteInfo extends AbstractDto {

    private String satelliteId;
    private boolean available;
    private Boolean pluginsSynced;

    public SatelliteInfo() {
    }

    public SatelliteInfo(boolean available) {
        this.available = available;
    }

    public String getSatelliteId() {
        return satelliteId;
    }

    public void setSatelliteId(String satelliteId) {
        this.satelliteId = satelliteId;
    }

    public boolean isAvailable() {
        return available;
    }

    public Boolean getPluginsSynced() {
        return pluginsSynced;
    }

    public void setPluginsSynced(Boolean pluginsSynced) {
        this.pluginsSynced = pluginsSynced;
    }
}
