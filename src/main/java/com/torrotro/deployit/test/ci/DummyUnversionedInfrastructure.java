/*
 * An infrastructure-rooted test item whose metadata sets versioned to false. It has one optional
 * string, infrastructureName, read and written through a plain getter and setter, like the name
 * property of DummyInfrastructure.
 */
package com.torrotro.deployit.test.ci;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import static com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot.INFRASTRUCTURE;

@Metadata(versioned = false, root = INFRASTRUCTURE)
public class DummyUnversionedInfrastructure extends BaseConfigurationItem {

	@Property(required=false)
	private String infrastructureName;

	public String getInfrastructureName() {
		return infrastructureName;
	}

	public void setInfrastructureName(String infrastructureName) {
		this.infrastructureName = infrastructureName;
	}
}
