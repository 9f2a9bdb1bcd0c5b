package com.torrotro.deployit.service.deployment;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployable;

/**
 * Provides the type to use for a deployable on a given container.
 */
public interface DeployedTypeSupplier {

    /**
     * Implementations decide which deployed type links this deployable to this container.
     */
    Type getType(Deployable deployable, Container container);

}
