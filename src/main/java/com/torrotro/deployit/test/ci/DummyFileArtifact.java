/*
 * A file artifact test type whose one setter stores fileUri by name through the inherited
 * setProperty call, not in a field.
 */
package com.torrotro.deployit.test.ci;

import com.torrotro.deployit.plugin.api.udm.base.BaseDeployableFileArtifact;

public class DummyFileArtifact extends BaseDeployableFileArtifact {

    public void setFileUri(String fileUri) {
        this.setProperty("fileUri", fileUri);
    }
}
