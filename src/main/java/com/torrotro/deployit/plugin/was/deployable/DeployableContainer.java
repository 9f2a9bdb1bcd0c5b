/*
 * A deployable that is itself a deployable container. It adds an optional set of container tags
 * with plain accessors.
 */
package com.torrotro.deployit.plugin.was.deployable;

import com.torrotro.deployit.plugin.api.udm.Property;

import java.util.Set;

public class DeployableContainer extends Deployable implements com.torrotro.deployit.plugin.api.udm.DeployableContainer {
    @Property(required = false)
    private Set<String> containerTags;

    public void setContainerTags(Set<String> containerTags) {
        this.containerTags = containerTags;
    }

    public Set<String> getContainerTags() {
        return containerTags;
    }
}
