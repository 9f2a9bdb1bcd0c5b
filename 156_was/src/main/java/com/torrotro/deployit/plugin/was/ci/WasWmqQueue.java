/*
 * Configuration item for a queue destination that also counts as a WasResource, adding one base
 * queue name property to WasWmqDestination.
 */
package com.torrotro.deployit.plugin.was.ci;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;

@ConfigurationItem
public class WasWmqQueue extends WasWmqDestination implements WasResource {

    @ConfigurationItemProperty
    private String baseQueueName;

    public String getBaseQueueName() {
        return baseQueueName;
    }

    public void setBaseQueueName(String baseQueueName) {
        this.baseQueueName = baseQueueName;
    }
}
