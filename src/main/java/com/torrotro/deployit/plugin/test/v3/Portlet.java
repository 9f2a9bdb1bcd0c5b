/*
 * An embedded deployable for one portlet, with an optional name, a contained set of settings and a
 * contained list of attributes. Both collections start empty, and their getters return the fields
 * themselves, so callers can add to them directly.
 */
package com.torrotro.deployit.plugin.test.v3;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseEmbeddedDeployable;

import java.util.List;
import java.util.Set;

public class Portlet extends BaseEmbeddedDeployable {

    @Property(required = false)
    private String portletName;

    @Property(required = false, asContainment = true)
    private Set<PortletSettings> settings = Sets.newHashSet();

    /**
     * This is a list, unlike settings, so attribute order and duplicates are kept.
     */
    @Property(required = false, asContainment = true)
    private List<PortletAttributes> attributes = Lists.newArrayList();

    public String getPortletName() {
        return portletName;
    }

    public void setPortletName(String portletName) {
        this.portletName = portletName;
    }

    public Set<PortletSettings> getPortletSettings() {
        return settings;
    }

    public List<PortletAttributes> getPortletAttributes() {
        return attributes;
    }
}
