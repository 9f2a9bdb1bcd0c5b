/*
 * Application item under the Applications root that records the name of its latest version;
 * setLastVersion overwrites it, and null is accepted because the property is optional.
 */
package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/** An application; its versions are its children. */
@Metadata(root = Metadata.ConfigurationItemRoot.APPLICATIONS, description = "An application.")
public class Application extends BaseConfigurationItem {
    @Property(required = false, hidden = true, description = "The name of the latest version.")
    private String lastVersion;

    public void setLastVersion(String lastVersion) {
        this.lastVersion = lastVersion;
    }
}
