/*
 * Holds one delta: its operation and the deployed item before and after the change, all fixed by
 * the constructor and read through the getters.
 */
package com.torrotro.deployit.deployment.planner;

import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.udm.Deployed;

import java.io.Serializable;

public class DefaultDelta implements Delta, Serializable {

    private Operation operation;
    private Deployed previous;
    private Deployed deployed;

    /**
     * Either deployed item may be null; ContainerByContainerOrchestrator falls back to previous
     * when deployed is null.
     */
    public DefaultDelta(Operation operation, Deployed previous, Deployed deployed) {
        this.operation = operation;
        this.previous = previous;
        this.deployed = deployed;
    }

    public Operation getOperation() {
        return operation;
    }

    public Deployed getPrevious() {
        return previous;
    }

    public Deployed getDeployed() {
        return deployed;
    }
}
