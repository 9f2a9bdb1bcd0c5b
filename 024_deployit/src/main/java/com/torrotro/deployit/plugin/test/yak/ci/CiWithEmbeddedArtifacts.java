/*
 * An application-rooted deployable that can hold a contained set of embedded file artifacts. It
 * can also point to another instance of the same type, so these deployables can nest.
 */
package com.torrotro.deployit.plugin.test.yak.ci;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployable;

import java.util.Set;

@Metadata(root = Metadata.ConfigurationItemRoot.APPLICATIONS)
public class CiWithEmbeddedArtifacts extends BaseDeployable {

	@Property(required = false, asContainment = true)
	public Set<EmbeddedFileArtifact> artifactSet;

	@Property(required = false)
	public CiWithEmbeddedArtifacts child;
}
