/*
 * Container deployable that adds an optional serverType string. It defaults to APPLICATION_SERVER
 * and has no accessors here.
 */
package com.torrotro.deployit.plugin.was.deployable;

import com.torrotro.deployit.plugin.api.udm.Property;

public class ManagedServerSpec extends DeployableContainer {

    @Property(required = false, defaultValue = "APPLICATION_SERVER", description = "Server type. Possible values are: PROXY_SERVER, APPLICATION_SERVER, ONDEMAND_ROUTER")
    private String serverType;

}
