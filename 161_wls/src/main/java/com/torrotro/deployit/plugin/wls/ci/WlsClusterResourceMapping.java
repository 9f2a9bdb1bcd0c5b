/*
 * Maps a WebLogic cluster resource onto a WebLogic cluster. It adds nothing to the inherited
 * overriding mapping and only fixes its source and target types.
 */
package com.torrotro.deployit.plugin.wls.ci;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ci.mapping.SourcePropertyOverridingMapping;

@ConfigurationItem(description = "A mapping of a WebLogic resource for a WlsCluster to a WlsCluster")
public class WlsClusterResourceMapping extends SourcePropertyOverridingMapping<WlsClusterResource, WlsCluster> {

    public WlsClusterResourceMapping() {
    }

    public WlsClusterResourceMapping(WlsClusterResource wlsResource, WlsCluster target) {
        super(wlsResource, target);
    }
}
