/*
 * Base type linking a deployable to the container it is deployed on; the type parameters narrow
 * both ends for subclasses. Both links are plain properties with getters and setters.
 */
package com.torrotro.deployit.plugin.api.udm.base;

import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

/**
 * Base of the deployed classes; the type parameters give the deployable and container types of the type.
 */
@Metadata(virtual = true, description = "A deployable deployed to a container.")
public class BaseDeployed<D extends Deployable, C extends Container> extends BaseConfigurationItem implements Deployed<D, C> {
    /**
     * Optional, so a deployed may exist with no deployable.
     */
    @Property(required = false, description = "The deployable this deployed was generated from.")
    private D deployable;

    /**
     * Marked as containment and not optional, unlike the deployable.
     */
    @Property(asContainment = true, description = "The container this deployed is deployed to.")
    private C container;

    @Override
    public D getDeployable() {
        return deployable;
    }

    @Override
    public void setDeployable(D deployable) {
        this.deployable = deployable;
    }

    @Override
    public C getContainer() {
        return container;
    }

    @Override
    public void setContainer(C container) {
        this.container = container;
    }
}
