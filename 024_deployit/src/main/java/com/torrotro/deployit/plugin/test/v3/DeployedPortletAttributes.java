/*
 * Declares an embedded deployed type tied by its generics to PortletAttributes as deployable and
 * DeployedPortlet as parent, carrying a required string attribute and an optional digit-only
 * string.
 */
package com.torrotro.deployit.plugin.test.v3;

import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseEmbeddedDeployed;
import com.torrotro.deployit.plugin.api.validation.Regex;

public class DeployedPortletAttributes extends BaseEmbeddedDeployed<PortletAttributes, DeployedPortlet> {

	/**
	 * The pattern [0-9]* admits only digits, so "42" matches and "4a" fails with the given
	 * message.
	 */
	@Property(required = false)
	@Regex(pattern = "[0-9]*", message = "number property can only contain a number")
	private String			numberProperty;

	@Property(required = true)
	private String			myAttribute;

	public String getMyAttribute() {
		return myAttribute;
	}

	public void setMyAttribute(String myAttribute) {
		this.myAttribute = myAttribute;
	}
}
