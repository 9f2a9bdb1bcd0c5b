/*
 * Deployed base for artifacts, keeping the placeholder values to put into the deployable's content
 * and the file that results. The deployable doubles as the source artifact, and the file stays
 * outside the persisted properties.
 */
package com.torrotro.deployit.plugin.api.udm.base;

import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.DeployableArtifact;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.artifact.DerivedArtifact;
import com.torrotro.overthere.OverthereFile;

import java.util.HashMap;
import java.util.Map;

/** Base of the deployeds of artifacts: the deployable's content with its placeholders replaced. */
@Metadata(virtual = true, description = "A deployed artifact.")
public class BaseDeployedArtifact<D extends DeployableArtifact, C extends Container> extends BaseDeployed<D, C> implements DerivedArtifact<D> {
    /**
     * Transient and not a property, so it does not survive serialization and is null until setFile
     * is called.
     */
    private transient OverthereFile file;

    /**
     * Starts as an empty map; the getter returns this same map, so edits to it change this
     * deployed.
     */
    @Property(required = false, description = "The values of the placeholders of the deployable.")
    private Map<String, String> placeholders = new HashMap<>();

    @Override
    public D getSourceArtifact() {
        // Always the same object as getDeployable, so the source artifact changes whenever
        // setDeployable is called.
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
