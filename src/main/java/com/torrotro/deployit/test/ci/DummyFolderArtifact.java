/*
 * A deployable folder artifact test type with no members of its own.
 */
package com.torrotro.deployit.test.ci;

import com.torrotro.deployit.plugin.api.udm.base.BaseDeployableFolderArtifact;

public class DummyFolderArtifact extends BaseDeployableFolderArtifact {
}
