/*
 * Topic configuration item adding only a base topic name, with a plain getter and setter.
 */
package com.torrotro.deployit.plugin.was.ci;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;

@ConfigurationItem
public class WasWmqTopic extends WasJmsTopic {
    @ConfigurationItemProperty
    private String baseTopicName;

    public String getBaseTopicName() {
        return baseTopicName;
    }

    public void setBaseTopicName(String baseTopicName) {
        this.baseTopicName = baseTopicName;
    }
}
