/*
 * A deployed test type binding FullDeployable to any Container, with three string properties: a
 * plain one, one marked hidden and optional, and one marked transient. Each is read and written
 * only through its own getter and setter, with no checks.
 */
package com.torrotro.deployit.test.ci;

import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployed;

/**
 * A TestDeployed with all exposed properties.
 */
public class FullDeployed extends BaseDeployed<FullDeployable, Container> {

	@Property
	private String stringProperty;

	/**
	 * The hidden and transient markings come from the annotation attributes, not from Java
	 * modifiers on the fields.
	 */
	@Property(hidden = true, required = false)
	private String hiddenProperty;

	@Property(isTransient = true)
	private String transientProperty;

	public String getStringProperty() {
		return stringProperty;
	}

	public void setStringProperty(String stringProperty) {
		this.stringProperty = stringProperty;
	}

	public String getHiddenProperty() {
        return hiddenProperty;
    }

	public void setHiddenProperty(String hiddenProperty) {
        this.hiddenProperty = hiddenProperty;
    }

	public String getTransientProperty() {
		return transientProperty;
	}

	public void setTransientProperty(String transientProperty) {
		this.transientProperty = transientProperty;
	}
}
