/*
 * Serializable value that pairs one EJB reference and its class name with the JNDI name of the
 * resource it binds to. Only the target JNDI name can change after construction, because it is the
 * only field with a setter.
 */
package com.torrotro.deployit.ci.mapping;

import com.torrotro.deployit.ConfigurationItemProperty;

import java.io.Serializable;

public class EjbReference implements Serializable {

    /**
     * Each of the three fields is a LARGE-sized configuration item property, and each stays null
     * after the no-argument constructor.
     */
    @ConfigurationItemProperty(size = ConfigurationItemProperty.Size.LARGE)
    private String resourceReference;
    @ConfigurationItemProperty(size = ConfigurationItemProperty.Size.LARGE)
    private String className;
    @ConfigurationItemProperty(size = ConfigurationItemProperty.Size.LARGE)
    private String targetResourceJndiName;

    public EjbReference() {
    }

    public EjbReference(String resourceReference, String className, String targetResourceJndiName) {
        this.resourceReference = resourceReference;
        this.className = className;
        this.targetResourceJndiName = targetResourceJndiName;
    }

    public String getResourceReference() {
        return resourceReference;
    }

    public String getClassName() {
        return className;
    }

    public String getTargetResourceJndiName() {
        return targetResourceJndiName;
    }

    public void setTargetResourceJndiName(String targetResourceJndiName) {
        this.targetResourceJndiName = targetResourceJndiName;
    }
}
