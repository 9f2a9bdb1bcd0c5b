/*
 * Configuration item for a default-messaging-provider JMS queue, carrying two required strings:
 * the bus name and the bus destination name. It implements WasSibJmsTarget, so activation
 * specifications can use it as their destination.
 */
package com.torrotro.deployit.plugin.was.ci;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;

@ConfigurationItem(
        description = "A queue in WebSphere's Default messaging provider"
)
public class WasSibJmsQueue extends WasJmsQueue implements WasSibJmsTarget {

    /**
     * getBusName below reads this field and satisfies WasSibJmsTarget; that interface's
     * getJndiName is not defined here, so it must come from the inherited JNDI-addressable
     * resource.
     */
    @ConfigurationItemProperty(
            required = true,
            description = "The name of the Service Integration Bus in which a destination should be created"
    )
    private String busName;

    @ConfigurationItemProperty(
            required = true,
            description = "The name of the Service Integration Bus destination for this queue"
    )
    private String queueName;

    @Override
    public String getBusName() {
        return busName;
    }

    public void setBusName(String busName) {
        this.busName = busName;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

}
