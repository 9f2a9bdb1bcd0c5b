/*
 * Extends WmqChannel with three more annotated properties: a WmqChannelMessageCompression choice,
 * a string user identifier and a WmqChannelMonitoring level. Each is a private field reached only
 * through a plain getter and setter, with no defaults or checks, so a property that is never set
 * reads back as null. The annotation category values file the three fields under Extended, MCA and
 * Statistics.
 */
package com.torrotro.deployit.plugin.wmq.ci;

import com.torrotro.deployit.ConfigurationItemProperty;
import com.torrotro.deployit.plugin.wmq.enums.WmqChannelMessageCompression;
import com.torrotro.deployit.plugin.wmq.enums.WmqChannelMonitoring;

public class WmqBaseServerConnectionChannel extends WmqChannel {

    @ConfigurationItemProperty(label = "Message compression",
            description = "Header data compression techniques supported by the channel .",
            category = "Extended")
    private WmqChannelMessageCompression messageCompression;

    @ConfigurationItemProperty(label = "MCA user ID",
            description = "Type the user identifier, up to 12 characters.",
            category = "MCA")
    private String mcaUserID;

    @ConfigurationItemProperty(label = "Channel monitoring",
            description = "The rate at which the data is collected.",
            category = "Statistics")
    private WmqChannelMonitoring channelMonitoring;

    public WmqChannelMessageCompression getMessageCompression() {
        return messageCompression;
    }

    public void setMessageCompression(WmqChannelMessageCompression messageCompression) {
        this.messageCompression = messageCompression;
    }

    public WmqChannelMonitoring getChannelMonitoring() {
        return channelMonitoring;
    }

    public void setChannelMonitoring(WmqChannelMonitoring channelMonitoring) {
        this.channelMonitoring = channelMonitoring;
    }

    public String getMcaUserID() {
        return mcaUserID;
    }

    /**
     * Stores the value as given; the 12-character limit in the annotation text is not checked
     * here, and null is accepted.
     */
    public void setMcaUserID(String mcaUserID) {
        this.mcaUserID = mcaUserID;
    }
}
