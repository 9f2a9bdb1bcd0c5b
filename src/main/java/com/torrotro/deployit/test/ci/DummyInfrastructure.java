/*
 * An infrastructure-rooted test item holding an optional name and a set of
 * DummyInfrastructureChild items declared as contained children. The getters and setters read and
 * write the fields directly, so the children set stays null until one is set and is shared with
 * whoever passed it in.
 */
package com.torrotro.deployit.test.ci;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.Set;

import static com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot.INFRASTRUCTURE;

/**
 * Just a simple dummy infrastructure component
 */
@Metadata(root = INFRASTRUCTURE)
public class DummyInfrastructure extends BaseConfigurationItem {

	@Property(required=false)
	private String infrastructureName;

	@Property(asContainment = true)
	private Set<DummyInfrastructureChild> children;

	public String getInfrastructureName() {
		return infrastructureName;
	}

	public void setInfrastructureName(String infrastructureName) {
		this.infrastructureName = infrastructureName;
	}

	public Set<DummyInfrastructureChild> getChildren() {
		return children;
	}

	public void setChildren(Set<DummyInfrastructureChild> children) {
		this.children = children;
	}
}
