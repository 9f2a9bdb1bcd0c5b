/*
 * Declares a file-based deployable artifact type with no members beyond its base class.
 */
package com.torrotro.deployit.plugin.test.it;

import com.torrotro.deployit.plugin.api.udm.base.BaseDeployableFileArtifact;

public class CobolSource extends BaseDeployableFileArtifact {
}
