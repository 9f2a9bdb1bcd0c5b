/*
 * Maps a TomcatResource onto a TomcatUnmanagedServer; SourcePropertyOverridingMapping supplies all
 * behaviour, and the constructors only pass their arguments on.
 */
package com.torrotro.deployit.plugin.tomcat.ci;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ci.mapping.SourcePropertyOverridingMapping;

@ConfigurationItem
public class TomcatResourceMapping extends SourcePropertyOverridingMapping<TomcatResource, TomcatUnmanagedServer> {

    public TomcatResourceMapping() {
    }

    public TomcatResourceMapping(TomcatResource jndiResource, TomcatUnmanagedServer target) {
        super(jndiResource, target);
    }
}
