/*
 * Deployable base type whose only addition is its tag set, which chooses the containers it is
 * deployed to.
 */
package com.torrotro.deployit.plugin.api.udm.base;

import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.util.HashSet;
import java.util.Set;

/** Base of the deployable classes. */
@Metadata(virtual = true, description = "A deployable.")
public class BaseDeployable extends BaseConfigurationItem implements Deployable {
    /**
     * Empty by default; an empty set means no tag restriction, so the deployable may go to any
     * container.
     */
    @Property(required = false, description = "A deployable is deployed to the containers that have one of its tags (or, without tags, to any).")
    private Set<String> tags = new HashSet<>();
}
