package com.torrotro.deployit.plugin.wmq.ci;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ci.mapping.SourcePropertyOverridingMapping;

/**
 * Represents the mapping between an IBM-MQ resource and a deployment target.
 */
@ConfigurationItem
public class WmqResourceMapping extends SourcePropertyOverridingMapping<WmqResource, WmqTarget> {

    public WmqResourceMapping() {
        super();
    }

    /**
     * Hands resource and target to the superclass unchanged; nothing here checks either for null.
     */
    public WmqResourceMapping(WmqResource wmqResource, WmqTarget wmqtarget) {
        super(wmqResource, wmqtarget);
    }
}
