/*
 * A deployable portal WAR holding an optional contained set of portlets. The set starts empty
 * rather than null, and the getter returns the field itself.
 */
package com.torrotro.deployit.plugin.test.v3;

import com.google.common.collect.Sets;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployable;

import java.util.Set;

public class PortalWar extends BaseDeployable {

    @Property(asContainment = true, required = false)
    private Set<Portlet> portlets = Sets.newHashSet();

    public Set<Portlet> getPortlets() {
        return portlets;
    }
    
}
