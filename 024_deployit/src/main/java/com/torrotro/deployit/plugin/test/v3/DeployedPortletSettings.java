/*
 * Declares an embedded deployed type tied by its generics to PortletSettings as deployable and
 * DeployedPortlet as parent, carrying a required string setting and an optional digit-only string.
 */
package com.torrotro.deployit.plugin.test.v3;

import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseEmbeddedDeployed;
import com.torrotro.deployit.plugin.api.validation.Regex;

public class DeployedPortletSettings extends BaseEmbeddedDeployed<PortletSettings, DeployedPortlet> {

	/**
	 * The pattern [0-9]* admits only digits, so "7" matches and "x7" fails with the given message.
	 */
	@Property(required = false)
	@Regex(pattern = "[0-9]*", message = "number property can only contain a number")
	private String			numberProperty;

	@Property(required = true)
	private String			mySetting;

	public String getMySetting() {
		return mySetting;
	}

	public void setMySetting(String mySetting) {
		this.mySetting = mySetting;
	}
}
