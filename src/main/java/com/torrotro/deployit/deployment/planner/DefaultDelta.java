/*
 * Holds one operation together with the deployed states before (previous) and after (deployed) it.
 * All three are set only in the constructor and there are no setters. A CREATE delta is expected
 * to carry just deployed, a DESTROY delta just previous, and other operations both.
 */
package com.torrotro.deployit.deployment.planner;

import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.udm.Deployed;

import java.io.Serializable;

public class DefaultDelta implements Delta, Serializable {
    private Operation operation;

    private Deployed<?, ?> previous;

    private Deployed<?, ?> deployed;

    public DefaultDelta(final Operation operation, final Deployed<?, ?> previous, final Deployed<?, ?> deployed) {
        this.operation = operation;
        this.previous = previous;
        this.deployed = deployed;
    }

    public Operation getOperation() {
        return operation;
    }

    public Deployed<?,?> getPrevious() {
        return previous;
    }

    public Deployed<?,?> getDeployed() {
        return deployed;
    }

    /**
     * CREATE and DESTROY print only the side they carry. MODIFY and every other operation print
     * the operation and both states, including any that are null.
     */
    public String toString() {

        switch(operation) {
            case CREATE:
                return String.format("Delta[CREATE, %s]", deployed);

            case DESTROY:
                return String.format("Delta[DESTROY, %s]", previous);

            case MODIFY:
                return String.format("Delta[%s, %s, %s]",operation, previous, deployed);

            default:
                return String.format("Delta[%s, %s, %s]",operation, previous, deployed);
        }
        
    }
}
