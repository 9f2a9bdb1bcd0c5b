/*
 * Turns a Deployment request into a TaskSpecification. Initial and update deployments go through
 * createTask, which reads the current deployed applications of every UPDATE deployment in the
 * request into a separate "previous" work directory and builds a multi-delta specification from
 * them. Undeployments go through createUndeploymentTask, which checks the UNDEPLOY permission and
 * may first expand the request into groups of dependent undeployments. Outside preview mode, both
 * paths derive a change set from the specification and have the repository check referential
 * integrity before the deployment service builds the full task, using the work directory held by
 * WorkdirHolder.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.core.rest.resteasy.WorkdirHolder;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.deployment.ChangeSetBuilder;
import com.torrotro.deployit.deployment.planner.ContainersToEnvironmentContributor;
import com.torrotro.deployit.deployment.planner.MultiDeltaSpecification;
import com.torrotro.deployit.engine.api.dto.Deployment;
import com.torrotro.deployit.engine.tasker.TaskSpecification;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.repository.ChangeSet;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.repository.WorkDirFactory;
import com.torrotro.deployit.security.permission.DeployitPermissions;
import com.torrotro.deployit.service.dependency.DependencyService;
import com.torrotro.deployit.service.deployment.DeploymentService;
import com.torrotro.deployit.service.deployment.TaskSpecificationService;
import com.torrotro.xlplatform.utils.Implicits;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("taskSpecificationService")
public class TaskSpecificationServiceImpl extends AbstractSecuredResource implements TaskSpecificationService {

    protected static final Logger logger = LoggerFactory.getLogger(
            TaskSpecificationServiceImpl.class);

    private final RepositoryService repositoryService;
    private final DeploymentService deploymentService;
    private final DependencyService dependencyService;
    private final WorkDirFactory workDirFactory;

    @Autowired
    public TaskSpecificationServiceImpl(
            RepositoryService repositoryService,
            DeploymentService deploymentService,
            DependencyService dependencyService,
            WorkDirFactory workDirFactory) {
        this.repositoryService = repositoryService;
        this.deploymentService = deploymentService;
        this.dependencyService = dependencyService;
        this.workDirFactory = workDirFactory;
    }

    @Override
    public TaskSpecification createDeploymentTask(Deployment deployment, boolean previewMode) {
        // INITIAL and UPDATE share one path because createDeltaSpecification picks the initial or
        // upgrade specification itself; any other type is rejected here with
        // IllegalArgumentException.
        switch (deployment.getDeploymentType()) {
        case INITIAL:
        case UPDATE:
            return createTask(deployment, previewMode);
        case UNDEPLOYMENT:
            return createUndeploymentTask(deployment, previewMode);
        default:
            throw new IllegalArgumentException("Unknown deployment type: " + deployment.getDeploymentType());
        }
    }

    private TaskSpecification createTask(Deployment deployment, boolean previewMode) {
        // A separate work directory keeps the repository reads of the existing deployed
        // applications apart from the one returned by WorkdirHolder.get().
        WorkDir workDirForExistingDeployment = workDirFactory.newWorkDir("previous");
        logger.trace("Got workdir [{}] for reading existing deployment", workDirForExistingDeployment);
        try {
            MultiDeltaSpecification spec = createDeltaSpecification(deployment, readExistingDeployedApplication(deployment, workDirForExistingDeployment));
            // Preview mode skips the referential-integrity check, so a preview can produce a task
            // for changes that a real run would reject.
            if (!previewMode) {
                repositoryService.checkReferentialIntegrity(ChangeSetBuilder.determineChanges(spec));
            }
            // On success outside preview mode, the "previous" work directory is not deleted here;
            // it is passed to the deployment service together with the WorkdirHolder directory.
            return deploymentService.getTaskFullSpecification(spec, WorkdirHolder.get(), workDirForExistingDeployment);
        } catch (RuntimeException ex) {
            workDirForExistingDeployment.delete();
            WorkdirHolder.get().delete();
            throw ex;
        } finally {
            // In preview mode the "previous" work directory is deleted once the task has been
            // built, whether or not an exception occurred.
            if(previewMode){
                workDirForExistingDeployment.delete();
            }
        }
    }

    private MultiDeltaSpecification createDeltaSpecification(Deployment deployment,
            Map<String, DeployedApplication> existingDeployedApplications) {

        // Only INITIAL and UPDATE reach this method, because createDeploymentTask sends
        // UNDEPLOYMENT elsewhere, so the default branch guards against any new type.
        switch (deployment.getDeploymentType()) {
        case INITIAL:
            return deploymentService.prepareInitialSpecification(deployment, existingDeployedApplications);
        case UPDATE:
            return deploymentService.prepareUpgradeSpecification(deployment, existingDeployedApplications);
        default:
            throw new IllegalArgumentException(
                    "Deployment " + deployment.getId() + " has invalid type " + deployment.getDeploymentType());
        }
    }

    private TaskSpecification createUndeploymentTask(Deployment deployment, boolean previewMode) {
        DeployedApplication deployedApplication = (DeployedApplication) deployment.getDeployedApplication();

        // The UNDEPLOY permission is checked against the environment of the deployed application,
        // not against the application itself.
        checkPermission(DeployitPermissions.UNDEPLOY, deployedApplication.getEnvironment().getId());

        // Dependency groups are computed only when the application asks for its dependencies to be
        // undeployed and the caller has not already supplied groups, so groups given in the
        // request are kept as they are.
        if(deployedApplication.isUndeployDependencies() && deployment.getGroupedRequiredDeployments().isEmpty()){
            applyUnDeploymentGroups(deployedApplication, deployment);
        }

        MultiDeltaSpecification spec = deploymentService.prepareUndeploymentWithDependencies(deployment);

        if (!previewMode) {
            ChangeSet changeSet = ChangeSetBuilder.determineChanges(spec);
            // The containers contributor adds its own changes to the change set before the
            // integrity check; its third argument is passed as null.
            new ContainersToEnvironmentContributor().contribute(spec, changeSet, null);
            this.repositoryService.checkReferentialIntegrity(changeSet);
        }
        return deploymentService.getTaskFullSpecification(spec, WorkdirHolder.get());
    }

    /**
     * Takes the deployment itself plus its required deployments and keeps only those of type
     * UPDATE. For each one, it reads the currently stored deployed application into workDir and
     * indexes the results by configuration-item id. For example, an INITIAL deployment with one
     * UPDATE dependency gives a one-entry map, and a request with no updates gives an empty map.
     * Guava's uniqueIndex iterates the lazy transform at once and throws IllegalArgumentException
     * if two entries share an id.
     */
    private Map<String, DeployedApplication> readExistingDeployedApplication(Deployment deployment, WorkDir workDir) {
        return Maps.uniqueIndex(
                Iterables.transform(Iterables.filter(Iterables.concat(Collections.singleton(deployment),
                        deployment.getRequiredDeployments()), input -> {
                            return input.isOfType(Deployment.DeploymentType.UPDATE);
                        }), input -> {
                            return (DeployedApplication) repositoryService
                                    .read(((Deployment) input).getDeployedApplication().getId(), workDir);
                        }), item -> ((BaseConfigurationItem) item).getId());
    }

    public void applyUnDeploymentGroups(DeployedApplication deployedApplication, Deployment unDeployment) {
        ServerConfiguration cfg = ServerConfiguration.getInstance();
        // When the server does not resolve application dependencies, the undeployment is left
        // unchanged.
        if(cfg.isServerResolveApplicationDependencies()){
            List<List<DeployedApplication>> dependenciesToDelete = Implicits.listOfListToJavaListOfList(dependencyService.findDependencyGroupsToDeleteAndValidate(deployedApplication));
            // Each group of dependent deployed applications becomes a group of UNDEPLOYMENT
            // deployments, keeping both the grouping and the order returned by the dependency
            // service.
            List <List<Deployment>> unDeploymentGroups = dependenciesToDelete.stream().
                    map(group -> group.stream().
                            map(app -> DeploymentWriter.createDeployment(app, Deployment.DeploymentType.UNDEPLOYMENT)
                            ).collect(Collectors.toList())).collect(Collectors.toList());
            unDeployment.setGroupedRequiredDeployments(unDeploymentGroups);
        }
    }
}
