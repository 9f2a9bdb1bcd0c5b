/*
 * Gives unit tests one entry point to plan, execute and inspect deployments without a server.
 * build wires a planner and an inspector to a fresh InMemoryRepository, and getRepository returns
 * that same repository, so tests can fill it before planning. Plans come from resolvePlan and run
 * step by step in executePlan. generateDeployed builds a deployed object from a deployable by
 * hand, copying the properties both types share. The overloads without a context create a logging
 * context and destroy it in a finally block.
 */
package com.torrotro.deployit.test.deployment;

import com.google.common.collect.Maps;
import com.torrotro.deployit.deployment.planner.DeploymentPlanner;
import com.torrotro.deployit.deployment.planner.DeploymentPlannerFactory;
import com.torrotro.deployit.inspection.Inspector;
import com.torrotro.deployit.plugin.api.deployment.execution.DeploymentExecutionContext;
import com.torrotro.deployit.plugin.api.deployment.execution.DeploymentStep;
import com.torrotro.deployit.plugin.api.deployment.execution.Plan;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.execution.ExecutionContext;
import com.torrotro.deployit.plugin.api.execution.Step;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.artifact.DerivedArtifact;
import com.torrotro.deployit.test.support.LoggingDeploymentExecutionContext;
import com.torrotro.deployit.test.support.LoggingExecutionContext;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Helper to facilitate using the {@link Inspector} and
 * {@link DeploymentPlanner} from deployit in unit tests, backed by an {@link InMemoryRepository}.
 */
@SuppressWarnings("unchecked")
public class DeployitTester {

    private final DeploymentPlanner planner;

    private final Inspector inspector;

    private final InMemoryRepository repository;

    /**
     * Each call makes a new repository, planner and inspector, so testers built separately share
     * no stored items.
     */
    public static DeployitTester build() {
        DeploymentPlannerFactory plannerFactory = new DeploymentPlannerFactory();
        InMemoryRepository repository = new InMemoryRepository();
        DeploymentPlanner planner = plannerFactory.planner(repository);
        Inspector inspector = new Inspector();

        return new DeployitTester(planner, inspector, repository);
    }

    private DeployitTester(DeploymentPlanner planner, Inspector inspector, InMemoryRepository repository) {
        this.planner = planner;
        this.inspector = inspector;
        this.repository = repository;
    }

    public Plan resolvePlan(DeltaSpecification spec) {
        return planner.plan(spec);
    }

    /**
     * The logging context is destroyed even when inspection throws, so no context outlives the
     * call.
     */
    public List<ConfigurationItem> inspect(ConfigurationItem ci) {
        LoggingExecutionContext executionContext = new LoggingExecutionContext(DeployitTester.class);
        try {
            return inspect(ci, executionContext);
        } finally {
            executionContext.destroy();
        }
    }

    public List<ConfigurationItem> inspect(ConfigurationItem ci, ExecutionContext executionContext) {
        return inspector.inspect(ci, executionContext);
    }

    public Deployed generateDeployed(Deployable toDeploy, Container container, Type deployedType) {
        return generateDeployed(toDeploy, container, deployedType, null);
    }

    /**
     * Creates the deployed through its type's descriptor. Its id is the container id plus the last
     * path segment of the deployable id: container "Infra/host" and deployable "Apps/app/1.0/war"
     * give "Infra/host/war".
     */
    public Deployed generateDeployed(Deployable toDeploy, Container container, Type deployedType, Map<String, String> placeholders) {
        Descriptor deployedDescriptor = DescriptorRegistry.getDescriptor(deployedType);
        Deployed deployed = (Deployed) deployedDescriptor.newInstance();
        deployed.setDeployable(toDeploy);
        deployed.setContainer(container);
        final String deployedId = container.getId() + "/" + substringAfterLastSlash(toDeploy.getId());
        deployed.setId(deployedId);

        Descriptor artifactDescriptor = DescriptorRegistry.getDescriptor(toDeploy.getType());
        // Copies only properties whose names exist on both descriptors; deployed properties
        // unknown to the deployable's type keep their default values.
        for (PropertyDescriptor pd : (Collection<PropertyDescriptor>) deployedDescriptor.getPropertyDescriptors()) {
            PropertyDescriptor artifactPd = artifactDescriptor.getPropertyDescriptor(pd.getName());
            if (artifactPd == null) {
                continue;
            }
            // The deployable's "placeholders" value is not copied; the deployed starts with an
            // empty map, which the caller's map can replace below for derived artifacts.
            if (pd.getName().equals("placeholders")) {
                pd.set(deployed, Maps.newHashMap());
            } else {
                pd.set(deployed, artifactPd.get(toDeploy));
            }
        }
        // For derived artifacts, the caller's placeholders are set only when non-null, then the
        // file is initialised with a SimpleReplacer.
        if (deployed instanceof DerivedArtifact) {
            DerivedArtifact da = (DerivedArtifact) deployed;
            if(placeholders != null) {
                da.setPlaceholders(placeholders);
            }
            da.initFile(new SimpleReplacer());
        }
        return deployed;
    }

    /**
     * Returns the text after the last '/', or the whole id when there is none: "a/b/c" gives "c"
     * and "c" gives "c".
     */
    private String substringAfterLastSlash(String deployableId) {
        int i = deployableId.lastIndexOf('/');
        if(i > -1) {
            return deployableId.substring(i + 1);
        } else {
            return deployableId;
        }
    }

    public Step.Result executePlan(Plan plan) {
        LoggingDeploymentExecutionContext context = new LoggingDeploymentExecutionContext(this.getClass());
        try {
            return executePlan(plan, context);
        } finally {
            context.destroy();
        }
    }

    /**
     * The result starts as Warn, so an empty plan returns Warn. Steps run in list order and the
     * first Fail stops the loop and is returned. Otherwise the last step's result is returned. Any
     * exception from a step is wrapped in DeployitTesterException.
     */
    public Step.Result executePlan(Plan plan, DeploymentExecutionContext context) {
        Step.Result lastResult = Step.Result.Warn;

        List<DeploymentStep> steps = plan.getSteps();
        try {
            for (DeploymentStep step : steps) {
                lastResult = step.execute(context);
                if (lastResult == Step.Result.Fail) {
                    return lastResult;
                }
            }
        } catch (Exception e) {
            throw new DeployitTesterException(e);
        }

        return lastResult;
    }

    public InMemoryRepository getRepository() {
        return repository;
    }

    /**
     * Unchecked, so tests need not declare it; the message constructor formats its text with
     * String.format.
     */
    public static class DeployitTesterException extends RuntimeException {
        DeployitTesterException(String msg, Object... args) {
            super(String.format(msg, args));
        }

        DeployitTesterException(Exception cause) {
            super(cause);
        }
    }
}
