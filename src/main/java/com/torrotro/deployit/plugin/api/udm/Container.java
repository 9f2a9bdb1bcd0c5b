package com.torrotro.deployit.plugin.api.udm;

import java.util.Collections;
import java.util.Set;

/** Middleware or a host that deployeds are deployed to. */
public interface Container extends ConfigurationItem {
    /** The tags that match containers with deployables; empty when the type has no tags property. */
    default Set<String> getTags() {
        return hasProperty("tags") ? getProperty("tags") : Collections.emptySet();
    }
}
