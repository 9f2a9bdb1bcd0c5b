/*
 * Collects the steps that planning code adds into one interleaved plan builder supplied by the
 * caller. It also gives that code the deployed application, a read-only repository and a free-form
 * attribute map.
 */
package com.torrotro.deployit.deployment.planner;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.plugin.api.deployment.execution.DeploymentStep;
import com.torrotro.deployit.plugin.api.deployment.execution.Plans;
import com.torrotro.deployit.plugin.api.deployment.planning.DeploymentPlanningContext;
import com.torrotro.deployit.plugin.api.deployment.planning.ReadOnlyRepository;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;

import java.util.Collection;
import java.util.HashMap;

/**
 * The default implementation of {@link DeploymentPlanningContext}.
 */
public class DefaultDeploymentPlanningContext implements DeploymentPlanningContext
{
    /**
     * Every addStep and addSteps call appends to this builder, so the caller that passed it in can
     * read the collected steps afterwards.
     */
    private final Plans.InterleavedPlanBuilder planningResult;
    /**
     * Attributes are keyed by name; setting an existing key replaces its value, and reading an
     * unknown key yields null.
     */
    private final HashMap<String, Object> attributes = Maps.newHashMap();

    private DeployedApplication deployedApplication;
    private ReadOnlyRepository readOnlyRepository;

    public DefaultDeploymentPlanningContext(Plans.InterleavedPlanBuilder planningResult, DeployedApplication deployedApplication, ReadOnlyRepository readOnlyRepository)
    {
        this.planningResult = planningResult;
        this.deployedApplication = deployedApplication;
        this.readOnlyRepository = readOnlyRepository;
    }

    public void addStep(DeploymentStep step)
    {
        planningResult.withStep(step);
    }

    public void addSteps(DeploymentStep... steps)
    {
        planningResult.withSteps(steps);
    }

    public void addSteps(Collection<DeploymentStep> steps)
    {
        // The collection is copied into a new list, so later changes to the caller's collection do
        // not reach this call.
        planningResult.withSteps(Lists.newArrayList(steps));
    }

    public Object getAttribute(String param)
    {
        return attributes.get(param);
    }

    public void setAttribute(String param, Object value)
    {
        attributes.put(param, value);
    }

    public DeployedApplication getDeployedApplication()
    {
        return deployedApplication;
    }

    public ReadOnlyRepository getRepository()
    {
        return readOnlyRepository;
    }
}
