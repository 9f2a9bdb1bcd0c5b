/*
 * Configuration item for an activation specification of WebSphere's default messaging provider. It
 * inherits JNDI addressing and holds one required destination typed as WasSibJmsTarget, so either
 * a WasSibJmsQueue or a WasSibJmsTopic can be referenced.
 */
package com.torrotro.deployit.plugin.was.ci;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;

@ConfigurationItem(
        description = "An activation specification in WebSphere's Default messaging provider"
)
public class WasSibJmsActivationSpec extends WasJndiAddressableResource {

    @ConfigurationItemProperty(
            required = true,
            description = "The SIB JMS Destination the Activation Specification should listen on"
    )
    private WasSibJmsTarget destination;

    public WasSibJmsTarget getDestination() {
        return destination;
    }

    public void setDestination(WasSibJmsTarget destination) {
        this.destination = destination;
    }
}
