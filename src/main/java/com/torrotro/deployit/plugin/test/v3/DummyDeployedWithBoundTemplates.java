/*
 * Declares the deployed counterpart of DummyDeployableWithBoundTemplate on a YakServer, repeating
 * its string property and optional Template set under the same field names.
 */
package com.torrotro.deployit.plugin.test.v3;

import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.Template;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployed;
import com.torrotro.deployit.plugin.test.yak.ci.YakServer;

import java.util.Set;

public class DummyDeployedWithBoundTemplates extends BaseDeployed<DummyDeployableWithBoundTemplate, YakServer> {

	@Property
	String stringProperty;

	@Property(required = false)

	Set<Template> boundTemplates;
}
