/*
 * Links a deployed to its deployable's artifact. The source artifact is the deployable itself,
 * while the resolved file and the placeholder values are held here through plain getters and
 * setters.
 */
package com.torrotro.deployit.plugin.was.deployed;

import com.torrotro.deployit.plugin.api.udm.DeployableArtifact;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.artifact.DerivedArtifact;
import com.torrotro.deployit.plugin.was.container.WasContainer;
import com.torrotro.overthere.OverthereFile;

import java.util.HashMap;
import java.util.Map;

/** A deployed artifact (EAR, WAR, …) handled by its scripts, with the placeholders of its deployable resolved into its file. */
@Metadata(virtual = true, description = "Base class for all extensible deployed artifacts.")
public class ExtensibleDeployedArtifact extends ExtensibleDeployed<DeployableArtifact, WasContainer> implements DerivedArtifact<DeployableArtifact> {
    /**
     * Transient, so Java serialization of the item leaves the file out; it is null until setFile
     * is called.
     */
    private transient OverthereFile file;

    /**
     * Starts as an empty map. getPlaceholders hands out this same map and setPlaceholders swaps
     * the reference, so changes made through either reach this item.
     */
    @Property(required = false, description = "The values of the placeholders of the deployable.")
    private Map<String, String> placeholders = new HashMap<>();

    @Override
    public DeployableArtifact getSourceArtifact() {
        return getDeployable();
    }

    @Override
    public OverthereFile getFile() {
        return file;
    }

    @Override
    public void setFile(OverthereFile file) {
        this.file = file;
    }

    @Override
    public Map<String, String> getPlaceholders() {
        return placeholders;
    }

    @Override
    public void setPlaceholders(Map<String, String> placeholders) {
        this.placeholders = placeholders;
    }
}
