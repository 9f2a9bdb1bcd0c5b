/*
 * Declares an archive artifact deployable type with no members beyond its base.
 */
package com.torrotro.deployit.plugin.test.v3;

import com.torrotro.deployit.plugin.api.udm.base.BaseDeployableArchiveArtifact;

public class DummyArchiveArtifact extends BaseDeployableArchiveArtifact {
}
