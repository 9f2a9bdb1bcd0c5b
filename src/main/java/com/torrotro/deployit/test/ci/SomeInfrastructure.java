/*
 * Declares an infrastructure configuration item holding an optional list of
 * DummyInfrastructureChild items, marked as containment in its property annotation.
 */
package com.torrotro.deployit.test.ci;

import com.google.common.collect.Lists;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.List;

@Metadata(root = Metadata.ConfigurationItemRoot.INFRASTRUCTURE)
public class SomeInfrastructure extends BaseConfigurationItem {

    /**
     * Starts as an empty mutable list, so getChildren returns a list rather than null until
     * setChildren replaces it.
     */
    @Property(asContainment = true, required = false)
    private List<DummyInfrastructureChild> children = Lists.newArrayList();

    public List<DummyInfrastructureChild> getChildren() {
        return children;
    }

    public void setChildren(List<DummyInfrastructureChild> children) {
        this.children = children;
    }
}
