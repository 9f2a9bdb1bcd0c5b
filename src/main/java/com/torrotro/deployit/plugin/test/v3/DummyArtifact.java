/*
 * Declares a file artifact deployable with one string property, foo, and no accessors.
 */
package com.torrotro.deployit.plugin.test.v3;

import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployableFileArtifact;

public class DummyArtifact extends BaseDeployableFileArtifact {
	@Property
	private String foo;
}
