/*
 * Wraps a list of ConfigurationItemId, written in XML as <list> with one <ci> child per entry.
 */
package com.torrotro.deployit.core.api.dto;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A list of configuration item ids.
 */
@XmlRootElement(name = "list")
public class ConfigurationItemIds extends AbstractDTO {

    private List<ConfigurationItemId> configurationItemIds = new ArrayList<>();

    public ConfigurationItemIds() {
    }

    public ConfigurationItemIds(List<ConfigurationItemId> configurationItemIds) {
        // The constructor copies the given list, so later changes to the caller's list do not
        // reach this object; a null argument throws NullPointerException.
        this.configurationItemIds = new ArrayList<>(configurationItemIds);
    }

    /** The live list: changes made through it change this object. */
    @XmlElement(name = "ci")
    public List<ConfigurationItemId> getConfigurationItemIds() {
        return configurationItemIds;
    }

    /**
     * Unlike the constructor, the setter keeps the caller's list itself, so both sides then share
     * changes.
     */
    public void setConfigurationItemIds(List<ConfigurationItemId> configurationItemIds) {
        this.configurationItemIds = configurationItemIds;
    }
}
