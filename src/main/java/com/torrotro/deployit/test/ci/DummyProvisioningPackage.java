/*
 * A package test type extending Version that holds deployables, templates and bound templates in
 * sets, each created as an empty HashSet when the object is built, plus a required environment id.
 * The getters return the live sets, so callers add or remove members in place; the class declares
 * no setters.
 */
package com.torrotro.deployit.test.ci;

import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.Version;

import java.util.HashSet;
import java.util.Set;

public class DummyProvisioningPackage extends Version {

    @Property(description = "The set of deployables that are part of this package", required = false, asContainment = true)
    private Set<Deployable> deployables = new HashSet<>();

    @Property(description = "Id of the environment that contains CIs created from bound templates", required = true, asContainment = true)
    private String environmentId;

    @Property(description = "The set of deployables that are part of this package", required = false, asContainment = true)
    private Set<DummyTemplate> templates = new HashSet<>();

    /**
     * Unlike the two sets above, this one is not declared as containment.
     */
    @Property(description = "The set of ci bound templates")
    private Set<DummyTemplate> boundTemplates = new HashSet<>();

    public Set<Deployable> getDeployables() {
        return deployables;
    }

    public Set<DummyTemplate> getTemplates() {
        return templates;
    }

    public Set<DummyTemplate> getBoundTemplates() {
        return boundTemplates;
    }
}
