/*
 * Declares a deployable carrying a single driver string property, read and written through a plain
 * getter and setter.
 */
package com.torrotro.deployit.plugin.test.v3;

import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployable;

public class DummyJdbcProvider extends BaseDeployable {

    @Property
    private String driver;

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}
}
