/*
 * A plain value for one application's change: the operation, the deployed application before and
 * after, its deltas and whether it is a rollback. Every field is final and set in the constructor.
 */
package com.torrotro.deployit.deployment.planner;

import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The deltas of deploying, updating or undeploying one application.
 */
public class DefaultDeltaSpecification implements DeltaSpecification, Serializable {
    private final Operation operation;
    private final DeployedApplication previousDeployedApplication;
    private final DeployedApplication deployedApplication;
    private final List<Delta> deltas;
    private final boolean rollback;

    /**
     * Sets rollback to false. For DESTROY, the planner's helpers read previousDeployedApplication
     * rather than deployedApplication.
     */
    public DefaultDeltaSpecification(Operation operation, DeployedApplication previousDeployedApplication, DeployedApplication deployedApplication, List<Delta> deltas) {
        this(operation, previousDeployedApplication, deployedApplication, deltas, false);
    }

    public DefaultDeltaSpecification(Operation operation, DeployedApplication previousDeployedApplication, DeployedApplication deployedApplication, List<Delta> deltas, boolean rollback) {
        this.rollback = rollback;
        this.operation = operation;
        this.previousDeployedApplication = previousDeployedApplication;
        this.deployedApplication = deployedApplication;
        // The deltas are copied into a read-only list, so the caller may go on changing its own
        // list. The applications are kept as the same references.
        this.deltas = Collections.unmodifiableList(new ArrayList<>(deltas));
    }

    @Override
    public Operation getOperation() {
        return operation;
    }

    @Override
    public DeployedApplication getDeployedApplication() {
        return deployedApplication;
    }

    @Override
    public DeployedApplication getPreviousDeployedApplication() {
        return previousDeployedApplication;
    }

    @Override
    public List<Delta> getDeltas() {
        // Read-only: adding to the returned list throws UnsupportedOperationException.
        return deltas;
    }

    @Override
    public boolean isRollback() {
        return rollback;
    }
}
