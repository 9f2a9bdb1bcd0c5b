package com.torrotro.deployit.plugin.api.deployment.specification;

import com.torrotro.deployit.plugin.api.udm.Deployed;

/** A change of one deployed: the previous and the new state (either null for CREATE or DESTROY). */
public interface Delta {
    Operation getOperation();

    Deployed<?, ?> getPrevious();

    Deployed<?, ?> getDeployed();
}
