/*
 * Prepares runnable tasks for first deployment, upgrade and undeployment. Each method opens a
 * DeltaSpecificationBuilder in the matching mode and fills it through
 * DeploymentOperationCalculator from the old and new deployed sets. It then builds the
 * specification and asks the Planner for steps. Those steps, the repository service and the work
 * directories go into the matching Task subtype. The steps must run in that order, since the plan
 * is made from the built specification.
 */
package com.torrotro.deployit.service.deployment;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrotro.deployit.deployment.planner.DeltaSpecificationBuilder;
import com.torrotro.deployit.deployment.planner.Planner;
import com.torrotro.deployit.exception.DeployitException;
import com.torrotro.deployit.exception.HttpResponseCodeResult;
import com.torrotro.deployit.plugin.api.deployment.execution.DeploymentStep;
import com.torrotro.deployit.plugin.api.deployment.execution.Plan;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.task.Task;
import com.torrotro.deployit.task.deployment.InitialDeploymentTask;
import com.torrotro.deployit.task.deployment.UndeploymentTask;
import com.torrotro.deployit.task.deployment.UpgradeDeploymentTask;
import com.torrotro.deployit.task.step.RepositoryUpdateStep;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Service for calculating and building deployment tasks.
 */
@Component
public class DeploymentService {

    @Autowired
    public DeploymentService(RepositoryService repositoryService, Planner planner) {
        this.repositoryService = repositoryService;
        this.planner = planner;
    }

    public Task prepareInitialDeployment(DeployedApplication deployedApplication, Collection<Deployed> deployeds, WorkDir workDir) {
        DeltaSpecificationBuilder builder = DeltaSpecificationBuilder.newSpecification().initial(deployedApplication);
        // With an empty old set, calculate adds a create for every deployed; duplicates in the
        // incoming collection collapse in the set.
        DeploymentOperationCalculator.calculate(builder, new HashSet<Deployed>(), Sets.newHashSet(deployeds));
        DeltaSpecification deltaSpecification = builder.build();

        List<DeploymentStep> steps = getStepsFromPlanOrDefaultUpdateStep(planner.plan(deltaSpecification));

        return new InitialDeploymentTask(deltaSpecification, steps, repositoryService, workDir);
    }

    public Task prepareUpgradeDeployment(DeployedApplication newApp,
                                         DeployedApplication existingApp, Collection<Deployed> deployeds,
                                         WorkDir workDirForNew, WorkDir deployedWorkDir) {
        DeltaSpecificationBuilder builder = DeltaSpecificationBuilder.newSpecification().upgrade(newApp);
        Set<Deployed> deployedSet = Sets.newHashSet(deployeds);
        logger.trace("Incoming Deployeds {}", deployedSet);
        logger.trace("Existing Deployeds {}", existingApp.getDeployeds());
        // Both sets non-empty leads to matching by id and type; if the incoming set is empty every
        // existing deployed is destroyed instead.
        DeploymentOperationCalculator.calculate(builder, existingApp.getDeployeds(), deployedSet);
        DeltaSpecification deltaSpecification = builder.build();

        List<DeploymentStep> steps = getStepsFromPlanOrDefaultUpdateStep(planner.plan(deltaSpecification));

        return new UpgradeDeploymentTask(deltaSpecification, existingApp, steps, repositoryService, workDirForNew, deployedWorkDir);
    }

    public Task prepareUndeployment(DeployedApplication deployedApplication, WorkDir deployedAppWorkDir) {
        DeltaSpecificationBuilder builder = DeltaSpecificationBuilder.newSpecification().undeploy(deployedApplication);
        // An empty new set makes calculate add a destroy for every existing deployed.
        DeploymentOperationCalculator.calculate(builder, deployedApplication.getDeployeds(), Sets.<Deployed>newHashSet());
        DeltaSpecification deltaSpecification = builder.build();

        List<DeploymentStep> steps = getStepsFromPlanOrDefaultUpdateStep(planner.plan(deltaSpecification));

        return new UndeploymentTask(deltaSpecification, deployedApplication, steps, repositoryService, deployedAppWorkDir);
    }

    /**
     * An empty plan is replaced by a single RepositoryUpdateStep, so every task built here has at
     * least one step.
     */
    private List<DeploymentStep> getStepsFromPlanOrDefaultUpdateStep(Plan plan) {
        List<DeploymentStep> result = plan.getSteps();
        if (result.isEmpty()) {
            result = Lists.<DeploymentStep>newArrayList(new RepositoryUpdateStep());
        }
        return result;
    }

    /**
     * Carries status code 400 through its annotation; the message goes unchanged to
     * DeployitException.
     */
    @HttpResponseCodeResult(statusCode = 400)
    public static class DeploymentException extends DeployitException {
        public DeploymentException(String message) {
            super(message);
        }
    }

    /**
     * Both are assigned once in the constructor and shared by all three prepare methods.
     */
    private RepositoryService repositoryService;
    private Planner planner;

    private static final Logger logger = LoggerFactory.getLogger(DeploymentService.class);
}
