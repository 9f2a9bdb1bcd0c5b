/*
 * Configuration item for a default-messaging-provider queue connection factory, holding one
 * required bus name. Unlike the topic connection factory, it also implements WasResource.
 */
package com.torrotro.deployit.plugin.was.ci;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;

@ConfigurationItem(
        description = "A queue connection factory in WebSphere's Default messaging provider"
)
public class WasSibJmsQueueConnectionFactory extends WasJmsConnectionFactory implements WasResource {

    @ConfigurationItemProperty(required = true)
    private String busName;

    public String getBusName() {
        return busName;
    }

    public void setBusName(String busName) {
        this.busName = busName;
    }
}
