/*
 * Configuration item for a topic destination that also counts as a WasResource, adding one base
 * topic name property to WasWmqDestination.
 */
package com.torrotro.deployit.plugin.was.ci;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;

@ConfigurationItem
public class WasWmqTopic extends WasWmqDestination implements WasResource {

    @ConfigurationItemProperty
    private String baseTopicName;

    public String getBaseTopicName() {
        return baseTopicName;
    }

    public void setBaseTopicName(String baseTopicName) {
        this.baseTopicName = baseTopicName;
    }
}
