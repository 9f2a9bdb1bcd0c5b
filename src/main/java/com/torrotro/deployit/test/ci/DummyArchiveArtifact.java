/*
 * A deployable archive artifact test type with no members of its own.
 */
package com.torrotro.deployit.test.ci;

import com.torrotro.deployit.plugin.api.udm.base.BaseDeployableArchiveArtifact;

public class DummyArchiveArtifact extends BaseDeployableArchiveArtifact {
}
