/*
 * Serializable configuration item pairing a WAR name with a class loader mode. Both values are
 * plain properties with no checks, so either may be null.
 */
package com.torrotro.deployit.plugin.was.ci;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;

import java.io.Serializable;

@ConfigurationItem(description = "A mapping of an EAR to a WebSphere target")
public class WasWarClassLoaderMapping implements Serializable {

    @ConfigurationItemProperty(size = ConfigurationItemProperty.Size.LARGE)
    private String warName;

    @ConfigurationItemProperty(size = ConfigurationItemProperty.Size.LARGE)
    private WasClassLoaderMode classLoaderMode;

    /**
     * The no-argument constructor leaves both fields null until the setters are called.
     */
    public WasWarClassLoaderMapping() {
    }

    /**
     * Stores both values exactly as given, without validation.
     */
    public WasWarClassLoaderMapping(String warName, WasClassLoaderMode classLoaderMode) {
        this.warName = warName;
        this.classLoaderMode = classLoaderMode;
    }

    public String getWarName() {
        return warName;
    }

    public void setWarName(String warName) {
        this.warName = warName;
    }

    public WasClassLoaderMode getClassLoaderMode() {
        return classLoaderMode;
    }

    public void setClassLoaderMode(WasClassLoaderMode classLoaderMode) {
        this.classLoaderMode = classLoaderMode;
    }
}
