/*
 * Configuration item for a default-messaging-provider topic connection factory, holding one
 * required bus name; unlike the queue factory, it declares no WasResource interface.
 */
package com.torrotro.deployit.plugin.was.ci;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;

@ConfigurationItem(
        description = "A topic connection factory in WebSphere's Default messaging provider"
)
public class WasSibJmsTopicConnectionFactory extends WasJmsConnectionFactory {

    @ConfigurationItemProperty(required = true)
    private String busName;

    public String getBusName() {
        return busName;
    }

    public void setBusName(String busName) {
        this.busName = busName;
    }
}
