/*
 * Wraps one deployed item as a delta that always reports a modify operation, giving that same item
 * as both the previous and the current state.
 */
package com.torrotro.deployit.plugin.wls.utils;

import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.udm.Deployed;

public class ModifiedDelta implements Delta {

    private final Deployed<?, ?> deployed;

    public ModifiedDelta(final Deployed<?, ?> deployed) {
        this.deployed = deployed;
    }

    @Override
    public Operation getOperation() {
        return Operation.MODIFY;
    }

    @Override
    public Deployed<?, ?> getPrevious() {
        // The previous state is the same reference that getDeployed returns, so the before and
        // after views of this delta are identical.
        return deployed;
    }

    @Override
    public Deployed<?, ?> getDeployed() {
        return deployed;
    }

}
