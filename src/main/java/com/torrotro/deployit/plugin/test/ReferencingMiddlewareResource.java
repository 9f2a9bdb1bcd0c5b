/*
 * A middleware resource configuration item whose single property points at an ArtifactWithProps,
 * so a resource can refer to a deployable artifact and its custom property.
 */
package com.torrotro.deployit.plugin.test;

import com.torrotro.deployit.BaseConfigurationItem;
import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;
import com.torrotro.deployit.ci.MiddlewareResource;

/**
 * Resource that has a reference to an artifact.
 */
@ConfigurationItem()
public class ReferencingMiddlewareResource extends BaseConfigurationItem implements MiddlewareResource {

    /**
     * Not marked required, so this reference may be null.
     */
    @ConfigurationItemProperty()
    private ArtifactWithProps artifactReference;

    public ArtifactWithProps getArtifactReference() {
        return this.artifactReference;
    }


    public void setArtifactReference(ArtifactWithProps newValue) {
        this.artifactReference = newValue;
    }

}
