/*
 * Declares a folder artifact deployable type with no members beyond its base class.
 */
package com.torrotro.deployit.plugin.test.v3;

import com.torrotro.deployit.plugin.api.udm.base.BaseDeployableFolderArtifact;

public class DummyFolderArtifact extends BaseDeployableFolderArtifact {
}
