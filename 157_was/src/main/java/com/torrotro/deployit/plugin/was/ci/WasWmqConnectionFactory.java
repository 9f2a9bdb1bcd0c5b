/*
 * Abstract JMS connection-factory base whose four properties locate a queue manager: name, host,
 * port and channel. Each is annotated without arguments, and concrete factory types extend this
 * class.
 */
package com.torrotro.deployit.plugin.was.ci;

import com.torrotro.deployit.ConfigurationItemProperty;
import com.torrotro.deployit.ci.Host;

public abstract class WasWmqConnectionFactory extends WasJmsConnectionFactory {
    @ConfigurationItemProperty
    private String queueManagerName;

    @ConfigurationItemProperty
    private Host queueManagerHost;

    /**
     * A primitive int, so an unset port reads as 0.
     */
    @ConfigurationItemProperty
    private int queueManagerPort;

    @ConfigurationItemProperty
    private String channel;

    public String getQueueManagerName() {
        return queueManagerName;
    }

    public void setQueueManagerName(String queueManagerName) {
        this.queueManagerName = queueManagerName;
    }

    public Host getQueueManagerHost() {
        return queueManagerHost;
    }

    public void setQueueManagerHost(Host queueManagerHost) {
        this.queueManagerHost = queueManagerHost;
    }

    public int getQueueManagerPort() {
        return queueManagerPort;
    }

    public void setQueueManagerPort(int queueManagerPort) {
        this.queueManagerPort = queueManagerPort;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }
}
