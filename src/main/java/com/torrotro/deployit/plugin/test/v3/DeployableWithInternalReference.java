/*
 * Declares a deployable whose single property refers to a FileWithProperties item, with no
 * accessors.
 */
package com.torrotro.deployit.plugin.test.v3;

import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployable;

public class DeployableWithInternalReference extends BaseDeployable {
	@Property
	private FileWithProperties file;
}
