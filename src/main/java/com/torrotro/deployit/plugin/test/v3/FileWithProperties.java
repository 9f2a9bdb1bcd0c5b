/*
 * A deployable file artifact with one extra string property and no accessor for it.
 */
package com.torrotro.deployit.plugin.test.v3;

import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployableFileArtifact;

public class FileWithProperties extends BaseDeployableFileArtifact {
    
    @Property
    private String stringProp;
}
