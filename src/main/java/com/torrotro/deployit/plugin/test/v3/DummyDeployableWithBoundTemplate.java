/*
 * Declares a deployable with a string property and an optional set of Template items, both
 * package-private and without accessors.
 */
package com.torrotro.deployit.plugin.test.v3;

import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.Template;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployable;

import java.util.Set;

public class DummyDeployableWithBoundTemplate extends BaseDeployable {

	@Property
	String stringProperty;

	@Property(required = false)

	Set<Template> boundTemplates;
}
