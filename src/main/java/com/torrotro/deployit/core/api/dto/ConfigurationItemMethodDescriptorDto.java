/*
 * Holds the name and description of one control task, as kept in a type descriptor's control-tasks
 * list; both stay null until set.
 */
package com.torrotro.deployit.core.api.dto;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A control task that a configuration item type offers.
 */
@XmlRootElement(name = "method-descriptor")
public class ConfigurationItemMethodDescriptorDto extends AbstractDTO {

    private String name;
    private String description;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
