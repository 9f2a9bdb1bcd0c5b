/*
 * Maps a WebLogic server resource onto a WebLogic server. It only fixes the source and target
 * types of the inherited overriding mapping.
 */
package com.torrotro.deployit.plugin.wls.ci;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ci.mapping.SourcePropertyOverridingMapping;

@ConfigurationItem(description = "A mapping of a WebLogic resource for a WlsServer to a WlsServer")
public class WlsServerResourceMapping extends SourcePropertyOverridingMapping<WlsServerResource, WlsServer> {

    public WlsServerResourceMapping() {
    }

    public WlsServerResourceMapping(WlsServerResource wlsResource, WlsServer target) {
        super(wlsResource, target);
    }
}
