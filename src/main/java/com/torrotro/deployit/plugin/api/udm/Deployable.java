package com.torrotro.deployit.plugin.api.udm;

import java.util.Collections;
import java.util.Set;

/** Something a package holds that can be deployed to a container. */
public interface Deployable extends ConfigurationItem {
    /** The tags that match deployables with containers; empty when the type has no tags property. */
    default Set<String> getTags() {
        return hasProperty("tags") ? getProperty("tags") : Collections.emptySet();
    }
}
