/*
 * Container base type that other infrastructure types extend; it adds only a tag set, which the
 * tag-matching rule described on BaseDeployable pairs with deployables.
 */
package com.torrotro.deployit.plugin.api.udm.base;

import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.util.HashSet;
import java.util.Set;

/** Base of the container classes. */
@Metadata(virtual = true, root = Metadata.ConfigurationItemRoot.INFRASTRUCTURE, description = "A container.")
public class BaseContainer extends BaseConfigurationItem implements Container {
    /**
     * Starts as an empty set, so a container with no tags holds an empty collection rather than
     * null.
     */
    @Property(required = false, description = "The container gets the deployables that have one of its tags.")
    private Set<String> tags = new HashSet<>();
}
