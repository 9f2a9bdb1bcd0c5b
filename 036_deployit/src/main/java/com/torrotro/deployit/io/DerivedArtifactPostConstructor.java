/*
 * Runs after a udm.DerivedArtifact configuration item is constructed and gives it a file view
 * built from that artifact.
 */
package com.torrotro.deployit.io;

import com.torrotro.deployit.plugin.api.reflect.ConfigurationItemPostConstructor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.artifact.DerivedArtifact;

@com.torrotro.deployit.plugin.api.reflect.Process(type = "udm.DerivedArtifact")
public class DerivedArtifactPostConstructor implements ConfigurationItemPostConstructor {

    @Override
    public void process(ConfigurationItem configurationItem) {
        // The cast throws ClassCastException if an item of any other type is passed in.
        DerivedArtifact artifact = (DerivedArtifact) configurationItem;
        artifact.setFile(new DerivedArtifactFile(artifact));
    }
}
