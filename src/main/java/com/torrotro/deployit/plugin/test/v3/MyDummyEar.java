/*
 * A deployable EAR file artifact that adds no members to its file artifact base.
 */
package com.torrotro.deployit.plugin.test.v3;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployableFileArtifact;

@Metadata(description = "Deployable EAR artifact.")
public class MyDummyEar extends BaseDeployableFileArtifact {

}
