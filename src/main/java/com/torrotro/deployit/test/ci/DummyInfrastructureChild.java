/*
 * A test configuration item with one string property, childName; it is the element type of
 * DummyInfrastructure's children and the parent type of DummyInfrastructureGrandChild.
 */
package com.torrotro.deployit.test.ci;

import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

public class DummyInfrastructureChild extends BaseConfigurationItem {

	@Property
	private String childName;

	public String getChildName() {
		return childName;
	}

	public void setChildName(String childName) {
		this.childName = childName;
	}
}
