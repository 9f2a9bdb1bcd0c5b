/*
 * An infrastructure-rooted container test type with one string property. Its accessors are named
 * getServerName and setServerName, while the annotated field is servername, all in lower case.
 */
package com.torrotro.deployit.test.ci;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseContainer;

import static com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot.INFRASTRUCTURE;

@Metadata(root = INFRASTRUCTURE)
public class DummyServer extends BaseContainer {

    @Property
    private String servername;

    public String getServerName() {
        return servername;
    }

    public void setServerName(String name) {
        servername = name;
    }
}
