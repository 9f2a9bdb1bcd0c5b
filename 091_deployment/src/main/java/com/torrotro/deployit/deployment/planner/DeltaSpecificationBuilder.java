/*
 * Accumulates deltas and an overall operation through chained calls, then builds a
 * DeltaSpecification from them. Each per-deployed call records one delta. The upgrade, undeploy
 * and initial calls set the deployed application and the operation, and whichever of them is
 * called last takes effect.
 */
package com.torrotro.deployit.deployment.planner;

import com.google.common.collect.Lists;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;

import java.util.List;

/**
 * Builds a {@link DeltaSpecification}.
 */
public class DeltaSpecificationBuilder
{
    /**
     * Stays CREATE when none of initial, upgrade or undeploy is called.
     */
    private Operation operation = Operation.CREATE;

    /**
     * Deltas keep the order of the calls that added them.
     */
    private List<Delta> deltas = Lists.newArrayList();

    private DeployedApplication deployedApplication;

    public static DeltaSpecificationBuilder newSpecification()
    {
        return new DeltaSpecificationBuilder();
    }

    public DeltaSpecificationBuilder create(Deployed d)
    {
        return with(Operation.CREATE, null, d);
    }

    public DeltaSpecificationBuilder modify(Deployed previous, Deployed d)
    {
        return with(Operation.MODIFY, previous, d);
    }

    public DeltaSpecificationBuilder destroy(Deployed d)
    {
        return with(Operation.DESTROY, d, null);
    }

    public DeltaSpecificationBuilder noOp(Deployed d)
    {
        // A no-op delta carries the same deployed as both previous and new.
        return with(Operation.NOOP, d, d);
    }

    /**
     * As the callers above pass them, previous is null for creates and deployed is null for
     * destroys.
     */
    private DeltaSpecificationBuilder with(Operation operation, Deployed previous, Deployed deployed)
    {
        deltas.add(new DefaultDelta(operation, previous, deployed));
        return this;
    }

    public DeltaSpecificationBuilder upgrade(DeployedApplication deployment)
    {
        this.deployedApplication = deployment;
        this.operation = Operation.MODIFY;
        return this;
    }

    public DeltaSpecificationBuilder undeploy(DeployedApplication deployment)
    {
        this.deployedApplication = deployment;
        this.operation = Operation.DESTROY;
        return this;
    }


    public DeltaSpecificationBuilder initial(DeployedApplication deployment)
    {
        this.deployedApplication = deployment;
        this.operation = Operation.CREATE;
        return this;
    }


    public DeployedApplication getDeployedApplication()
    {
        return deployedApplication;
    }


    /**
     * Each call builds a specification from the builder's current operation, application and its
     * same deltas list.
     */
    public DeltaSpecification build()
    {
        return new DefaultDeltaSpecification(operation, deployedApplication, deltas);
    }

}
