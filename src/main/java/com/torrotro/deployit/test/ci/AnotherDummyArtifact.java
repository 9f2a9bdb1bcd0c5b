/*
 * A deployable file artifact test type with no fields of its own; one constructor also assigns the
 * given id.
 */
package com.torrotro.deployit.test.ci;

import com.torrotro.deployit.plugin.api.udm.base.BaseDeployableFileArtifact;

public class AnotherDummyArtifact extends BaseDeployableFileArtifact {
    public AnotherDummyArtifact() {
    }

    public AnotherDummyArtifact(String id) {
        this.setId(id);
    }
}
