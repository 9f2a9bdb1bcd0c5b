/*
 * Queue configuration item adding only a base queue name; its setter's parameter is called
 * queueName but writes baseQueueName.
 */
package com.torrotro.deployit.plugin.was.ci;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;

@ConfigurationItem
public class WasWmqQueue extends WasJmsQueue implements WasResource {

    @ConfigurationItemProperty
    private String baseQueueName;

    public String getBaseQueueName() {
        return baseQueueName;
    }

    public void setBaseQueueName(String queueName) {
        this.baseQueueName = queueName;
    }
}
