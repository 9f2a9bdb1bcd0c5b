/*
 * Serializable value that pairs one resource reference and its type with the JNDI name of the
 * target resource. Only the target JNDI name can change after construction, because it is the only
 * field with a setter.
 */
package com.torrotro.deployit.ci.mapping;

import com.torrotro.deployit.ConfigurationItemProperty;

import java.io.Serializable;

public class ResourceReference implements Serializable {

    /**
     * Each of the three fields is a LARGE-sized configuration item property, and each stays null
     * after the no-argument constructor.
     */
    @ConfigurationItemProperty(size = ConfigurationItemProperty.Size.LARGE)
    private String resourceReference;
    @ConfigurationItemProperty(size = ConfigurationItemProperty.Size.LARGE)
    private String type;
    @ConfigurationItemProperty(size = ConfigurationItemProperty.Size.LARGE)
    private String targetResourceJndiName;

    public ResourceReference() {
    }

    public ResourceReference(String resourceReference, String type, String targetResourceJndiName) {
        this.resourceReference = resourceReference;
        this.type = type;
        this.targetResourceJndiName = targetResourceJndiName;
    }

    public String getResourceReference() {
        return resourceReference;
    }

    public String getType() {
        return type;
    }

    public String getTargetResourceJndiName() {
        return targetResourceJndiName;
    }

    public void setTargetResourceJndiName(String targetResourceJndiName) {
        this.targetResourceJndiName = targetResourceJndiName;
    }

}
