/*
 * Configuration item for a default-messaging-provider JMS topic, carrying two required strings:
 * the bus name and the bus destination name. It implements WasSibJmsTarget, so activation
 * specifications can use it as their destination.
 */
package com.torrotro.deployit.plugin.was.ci;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;

@ConfigurationItem(
        description = "A topic in WebSphere's Default messaging provider"
)
public class WasSibJmsTopic extends WasJmsTopic implements WasSibJmsTarget {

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
            description = "The name of the Service Integration Bus destination for this topic"
    )
    private String topicName;

    @Override
    public String getBusName() {
        return busName;
    }

    public void setBusName(String busName) {
        this.busName = busName;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

}
