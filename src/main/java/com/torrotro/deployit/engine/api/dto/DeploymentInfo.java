/*
 * Immutable record of a configuration item and its last deployment, with the date kept as a string
 * already formatted.
 */
package com.torrotro.deployit.engine.api.dto;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.torrotro.deployit.plugin.api.reflect.Type;

/**
 * A configuration item with when and by whom it was last deployed to.
 */
public class DeploymentInfo extends AbstractDto {

    private String id;
    private Type type;
    /**
     * Stored and returned as text, with no date parsing in this class.
     */
    private String lastDeploymentDateString;
    private String lastDeploymentBy;

    public DeploymentInfo(String id, Type type, String lastDeploymentDateString, String lastDeploymentBy) {
        this.id = id;
        this.type = type;
        this.lastDeploymentDateString = lastDeploymentDateString;
        this.lastDeploymentBy = lastDeploymentBy;
    }

    public String getId() {
        return id;
    }

    /**
     * Jackson writes the type with its toString, so JSON shows the type name rather than the Type
     * object.
     */
    @JsonSerialize(using = ToStringSerializer.class)
    public Type getType() {
        return type;
    }

    public String getLastDeploymentDateString() {
        return lastDeploymentDateString;
    }

    public String getLastDeploymentBy() {
        return lastDeploymentBy;
    }
}
