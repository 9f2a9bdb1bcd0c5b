/*
 * Describes a change to a WebLogic server that adds classpath entries given as one string,
 * identified by a required name. Because it implements WlsServerResource, WlsServerResourceMapping
 * can map it onto a server. The class itself only stores the two values and does not check them.
 */
package com.torrotro.deployit.plugin.wls.ci;

import com.torrotro.deployit.BaseConfigurationItem;
import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;

@ConfigurationItem(description = "Modification of a WebLogic server")
public class WlsServerConfigurationModification extends BaseConfigurationItem implements WlsServerResource {
    @ConfigurationItemProperty(required = true, identifying = true)
    private String name;
    @ConfigurationItemProperty(required = true, description = "Classpath entries to add.")
    private String classpathAddition;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setClasspathAddition(String classpathAddition) {
        this.classpathAddition = classpathAddition;
    }

    public String getClasspathAddition() {
        return classpathAddition;
    }
}
