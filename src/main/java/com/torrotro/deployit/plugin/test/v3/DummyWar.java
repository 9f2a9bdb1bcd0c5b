/*
 * A deployable WAR file artifact. ARCHIVE_EXTENSION gives the war extension without a leading dot.
 */
package com.torrotro.deployit.plugin.test.v3;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployableFileArtifact;

@Metadata(description = "Deployable WAR artifact.")
public class DummyWar extends BaseDeployableFileArtifact {
    public static final String ARCHIVE_EXTENSION = "war";
}
