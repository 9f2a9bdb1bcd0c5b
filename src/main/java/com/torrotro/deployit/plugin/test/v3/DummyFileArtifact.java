/*
 * Declares a file artifact deployable type with no members beyond its base;
 * DummyEmbeddedDeployable refers to it.
 */
package com.torrotro.deployit.plugin.test.v3;

import com.torrotro.deployit.plugin.api.udm.base.BaseDeployableFileArtifact;

public class DummyFileArtifact extends BaseDeployableFileArtifact {
}
