/*
 * Serializable value that binds a message-driven bean, identified by its EJB module name and bean
 * name, to a listener port. Each of the three fields has a getter and a setter.
 */
package com.torrotro.deployit.ci.mapping;

import com.torrotro.deployit.ConfigurationItemProperty;

import java.io.Serializable;

public class MdbListenerPortBinding implements Serializable {

    /**
     * Each of the three fields is a LARGE-sized configuration item property, and each stays null
     * after the no-argument constructor.
     */
    @ConfigurationItemProperty(size = ConfigurationItemProperty.Size.LARGE)
    private String ejbModuleName;
    @ConfigurationItemProperty(size = ConfigurationItemProperty.Size.LARGE)
    private String mdbName;
    @ConfigurationItemProperty(size = ConfigurationItemProperty.Size.LARGE)
    private String listenerPort;

    public MdbListenerPortBinding() {
    }

    /**
     * The moduleName argument is stored in ejbModuleName.
     */
    public MdbListenerPortBinding(String moduleName, String mdbName, String listenerPort) {
        this.ejbModuleName = moduleName;
        this.mdbName = mdbName;
        this.listenerPort = listenerPort;
    }

    public String getEjbModuleName() {
        return ejbModuleName;
    }

    public void setEjbModuleName(String name) {
        this.ejbModuleName = name;
    }

    public String getMdbName() {
        return mdbName;
    }

    public void setMdbName(String type) {
        this.mdbName = type;
    }

    public String getListenerPort() {
        return listenerPort;
    }

    public void setListenerPort(String mapTo) {
        this.listenerPort = mapTo;
    }

}
