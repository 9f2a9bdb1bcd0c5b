/*
 * Builds delta specifications for initial deployments, upgrades and undeployments, including
 * grouped dependency deployments, and turns a multi-delta specification into a runnable
 * TaskSpecification. The prepare methods put the incoming deployeds onto the deployed application.
 * A DeltaSpecificationBuilder is then filled by DeploymentOperationCalculator, which compares an
 * existing set of deployeds with a new one. getTaskFullSpecification works out the shared
 * operation and clears tokens. It plans through the injected Planner, wraps the plan as a phase
 * block, and attaches listeners, configuration, metadata and package dependencies. The only
 * instance state is the injected collaborators and the enableRetry setting, which every call
 * reads.
 */
package com.torrotro.deployit.service.deployment;

import ai.digital.deploy.task.status.listener.DeploymentStatusListener;
import ai.digital.deploy.task.status.queue.TaskPathStatusListener;
import ai.digital.deploy.tasker.common.TaskType;

import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.torrotro.deployit.deployment.planner.CheckPointManagerListener;
import com.torrotro.deployit.deployment.planner.DeltaSpecificationBuilder;
import com.torrotro.deployit.deployment.planner.MultiDeltaSpecification;
import com.torrotro.deployit.deployment.planner.PhasedPlan;
import com.torrotro.deployit.deployment.planner.Plan;
import com.torrotro.deployit.deployment.planner.Planner;
import com.torrotro.deployit.deployment.planner.ReferentialIntegrityTrigger;
import com.torrotro.deployit.deployment.rules.PlanCreationContextFactory;
import com.torrotro.deployit.deployment.service.ArtifactTransformerFactory;
import com.torrotro.deployit.engine.api.dto.Deployment;
import com.torrotro.deployit.engine.api.execution.TaskPackageDependency;
import com.torrotro.deployit.engine.spi.execution.ExecutionStateListener;
import com.torrotro.deployit.engine.tasker.PhaseContainer;
import com.torrotro.deployit.engine.tasker.TaskSpecification;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployed;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.deployit.repository.RepositoryAdapterFactory;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.task.WorkdirCleanerTrigger;
import com.torrotro.xlplatform.config.ConfigurationHolder;
import com.torrotro.xlplatform.satellite.Satellite;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import static com.google.common.base.Predicates.instanceOf;
import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Sets.newHashSet;
import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.deployit.deployment.planner.DeltaSpecificationBuilder.newSpecification;
import static com.torrotro.deployit.deployment.planner.MultiDeltaSpecification.forUndeploy;
import static com.torrotro.deployit.deployment.planner.MultiDeltaSpecificationHelper.applicationNames;
import static com.torrotro.deployit.deployment.planner.MultiDeltaSpecificationHelper.commonOperation;
import static com.torrotro.deployit.deployment.planner.Plans.toBlockBuilder;
import static com.torrotro.deployit.plugin.api.deployment.specification.Operation.NOOP;
import static com.torrotro.deployit.task.TaskMetadataModifier.putMetadata;

/**
 * Registered as a Spring bean named "deploymentService"; it has no per-call mutable state beyond
 * the objects passed in.
 */
@Component("deploymentService")
public class DeploymentService {
    /**
     * Kept as the raw property string, default "false", and copied unchanged into each task's
     * metadata under "enableCopyArtifactRetry"; it is never parsed here.
     */
    @Value("${deploy.task.step.on-copy-artifact.enable-retry:false}")
    private String enableRetry;
    /**
     * The planner, repository factory and two factories below are used only when building a task
     * specification, never while preparing delta specifications.
     */
    private final Planner planner;
    private final RepositoryAdapterFactory repositoryFactory;
    private final PlanCreationContextFactory planCreationContextFactory;
    private final ArtifactTransformerFactory artifactTransformerFactory;

    private static final Logger logger = LoggerFactory.getLogger(DeploymentService.class);

    /**
     * Spring fills all four collaborators through this constructor; the final fields keep them
     * fixed for the bean's lifetime.
     */
    @Autowired
    public DeploymentService(Planner planner,
                             RepositoryAdapterFactory repositoryFactory,
                             PlanCreationContextFactory planCreationContextFactory, ArtifactTransformerFactory artifactTransformerFactory) {
        this.planner = planner;
        this.repositoryFactory = repositoryFactory;
        this.planCreationContextFactory = planCreationContextFactory;
        this.artifactTransformerFactory = artifactTransformerFactory;
    }

    /**
     * Main initial spec plus dependency specs; the map of existing deployed applications, keyed by
     * deployed application id, is needed only for dependencies of type UPDATE.
     */
    public MultiDeltaSpecification prepareInitialSpecification(Deployment deployment, Map<String, DeployedApplication> existingDepoyedApplications) {
        return MultiDeltaSpecification.withDependencies(
                prepareInitialSpecification(deployment),
                prepareDependencyDeployments(deployment.getGroupedRequiredDeployments(), existingDepoyedApplications)
        );
    }

    /**
     * Adds the deployment's deployeds to its DeployedApplication in place before diffing, so the
     * caller's object is changed.
     */
    private DeltaSpecification prepareInitialSpecification(Deployment deployment) {
        DeployedApplication deployedApplication = extractDeployedApplicationWithDeployeds(deployment);

        return prepareInitialSpecification(deployedApplication);
    }

    /**
     * With an empty existing set, the calculator sees every deployed as new, so each one should
     * come out as a create delta.
     */
    DeltaSpecification prepareInitialSpecification(DeployedApplication deployedApplication) {
        DeltaSpecificationBuilder builder = newSpecification()
                .initial(deployedApplication);

        DeploymentOperationCalculator.calculate(builder, newHashSet(), deployedApplication.getDeployeds());

        return builder.build();
    }

    /**
     * Precondition: the map must hold an entry under the main deployed application's id and under
     * the id of every UPDATE dependency, because each one becomes the "existing" side of an
     * upgrade diff.
     */
    public MultiDeltaSpecification prepareUpgradeSpecification(Deployment deployment, Map<String, DeployedApplication> existingDepoyedApplications) {
        return MultiDeltaSpecification.withDependencies(
                prepareUpgradeSpecification(deployment, existingDepoyedApplications.get(deployment.getDeployedApplication().getId())),
                prepareDependencyDeployments(deployment.getGroupedRequiredDeployments(), existingDepoyedApplications)
        );
    }

    private DeltaSpecification prepareUpgradeSpecification(Deployment deployment, DeployedApplication existingDeployedApplication) {
        DeployedApplication deployedApplication = extractDeployedApplicationWithDeployeds(deployment);

        return prepareUpgradeSpecification(deployedApplication, existingDeployedApplication);
    }

    /**
     * Transient values are copied onto the existing application first, so that object already
     * carries them when the builder records it as the previous state. A force redeploy uses
     * deltaToRedeploy in place of the normal diff of existing against new deployeds.
     */
    DeltaSpecification prepareUpgradeSpecification(DeployedApplication newDeployedApplication, DeployedApplication existingDeployedApplication) {
        copyTransientProperties(newDeployedApplication, existingDeployedApplication);
        DeltaSpecificationBuilder builder = newSpecification()
                .upgrade(existingDeployedApplication, newDeployedApplication);
        logger.trace("Incoming Deployeds {}", newDeployedApplication.getDeployeds());
        logger.trace("Existing Deployeds {}", existingDeployedApplication.getDeployeds());
        if(newDeployedApplication.isForceRedeploy()) {
            DeploymentOperationCalculator.deltaToRedeploy(builder, existingDeployedApplication.getDeployeds(), newDeployedApplication.getDeployeds());
        } else {
            DeploymentOperationCalculator.calculate(builder, existingDeployedApplication.getDeployeds(), newDeployedApplication.getDeployeds());
        }
        return builder.build();
    }

    /**
     * Keeps both the group order and the order inside each group; for example, groups [[A, B],
     * [C]] give [[specA, specB], [specC]]. An empty list of groups gives an empty result.
     */
    private List<List<DeltaSpecification>> prepareDependencyDeployments(List<List<Deployment>> groupedRequiredDeployments, Map<String, DeployedApplication> existingDepoyedApplications) {

        List<List<DeltaSpecification>> groupedDeltaSpecs = new ArrayList<>();

        for (List<Deployment> requiredDeploymentGroup : groupedRequiredDeployments) {
            groupedDeltaSpecs.add(requiredDeploymentGroup.stream()
                    .map(requiredDeployment -> prepareDependencyDeployment(requiredDeployment, existingDepoyedApplications))
                    .collect(Collectors.toList()));
        }
        return groupedDeltaSpecs;

    }

    /**
     * Only INITIAL and UPDATE are handled. Any other deployment type skips the switch and ends in
     * the IllegalArgumentException, whose message names the deployment id and its type.
     */
    private DeltaSpecification prepareDependencyDeployment(Deployment requiredDeployment, Map<String, DeployedApplication> existingDepoyedApplications) {
        switch (requiredDeployment.getDeploymentType()) {
            case INITIAL:
                return prepareInitialSpecification(requiredDeployment);
            case UPDATE:
                return prepareUpgradeSpecification(requiredDeployment, existingDepoyedApplications.get(requiredDeployment.getDeployedApplication().getId()));
        }
        throw new IllegalArgumentException("Deployment " + requiredDeployment.getId() + " has invalid type " + requiredDeployment.getDeploymentType());
    }

    /**
     * Returns the same DeployedApplication instance taken from the deployment, now with its
     * deployeds added.
     */
    private static DeployedApplication extractDeployedApplicationWithDeployeds(Deployment deployment) {
        DeployedApplication deployedApp = deployment.getDeployedApplication();
        deployedApp.addDeployeds(getDeployeds(deployment));
        return deployedApp;
    }

    /**
     * Every item must be a Deployed or an EmbeddedDeployed, or checkArgument fails with the
     * message below. Only Deployed instances are returned, so embedded items are dropped at this
     * top level. An empty collection passes the check and gives an empty set.
     */
    private static HashSet<Deployed> getDeployeds(Deployment deployment) {
        Collection<ConfigurationItem> deployedEntities = deployment.getDeployeds();
        FluentIterable<ConfigurationItem> from = FluentIterable.from(deployedEntities);
        checkArgument(
                from.allMatch(Predicates.<ConfigurationItem>or(instanceOf(Deployed.class), instanceOf(EmbeddedDeployed.class))),
                "The Deployment can only contain Deployed or EmbeddedDeployed configuration items"
        );

        return newHashSet(from.filter(Deployed.class));
    }

    /**
     * Uses the new application's type descriptor for both objects. For each transient property,
     * the value is copied only when new has a value and existing has none, so existing values are
     * never overwritten. For example, new=30 and existing=null makes existing 30, while new=30 and
     * existing=10 leaves it at 10. Non-transient properties are left untouched.
     */
    private void copyTransientProperties(DeployedApplication newDeployment, DeployedApplication existingDeployment) {
        Descriptor descriptor = newDeployment.getType().getDescriptor();

        logger.debug("Copying transient properties to previous deployed application for {}", newDeployment.getId());
        for (PropertyDescriptor pd: descriptor.getPropertyDescriptors()) {
            if(!pd.isTransient()) {
                logger.trace("Skipping copy of non-transient property {}", pd.getFqn());
                continue;
            }
            if(pd.get(newDeployment) != null && pd.get(existingDeployment) == null) {
                logger.debug("Copying transient property {} to existing deployment", pd.getFqn());
                pd.set(existingDeployment, pd.get(newDeployment));
            } else {
                logger.trace("Skipping copy of property {} as it is either not set on 'new', or already set on 'existing'", pd.getFqn());
            }
        }
    }

    /**
     * Single undeployment with no dependency groups.
     */
    public MultiDeltaSpecification prepareUndeployment(DeployedApplication deployedApplication) {
        return new MultiDeltaSpecification(prepareSingleUndeployment(deployedApplication));
    }

    /**
     * Undeploy specs are built group by group in the order the deployment lists them, and the main
     * application's spec is appended as the final group. For example, dependency groups [[A], [B,
     * C]] with main app M give [[undo A], [undo B, undo C], [undo M]]. Dependencies are undeployed
     * using only their DeployedApplication; their deployeds are not added from the Deployment
     * here.
     */
    public MultiDeltaSpecification prepareUndeploymentWithDependencies(Deployment deployment) {
        DeployedApplication deployedApplication  = deployment.getDeployedApplication();
        List<DeltaSpecification> deltaSpecifications = new ArrayList<>();
        DeltaSpecification specification= prepareSingleUndeployment(deployedApplication);
        deltaSpecifications.add(specification);
        List<List<DeltaSpecification>> dependencies = dependencyStream(deployment)
                .map(x -> x.stream()
                        .map(rd -> prepareSingleUndeployment(rd.getDeployedApplication()))
                        .collect(Collectors.toList()))
                .collect(Collectors.toList());
        dependencies.add(deltaSpecifications);
        return forUndeploy(dependencies,deployedApplication);
    }

    private Stream<List<Deployment>> dependencyStream(Deployment deployment) {
        return deployment.getGroupedRequiredDeployments().stream();
    }

    /**
     * The existing deployeds are diffed against an empty new set, so every current deployed is
     * treated as removed.
     */
    DeltaSpecification prepareSingleUndeployment(DeployedApplication deployedApplication) {
        DeltaSpecificationBuilder builder = newSpecification().undeploy(deployedApplication);
        DeploymentOperationCalculator.calculate(builder, deployedApplication.getDeployeds(), newHashSet());
        return builder.build();
    }

    /**
     * Convenience form that wraps one delta specification so it goes through the same multi-spec
     * path.
     */
    TaskSpecification getTaskSpecification(String deploymentId, DeltaSpecification deltaSpecification, WorkDir currentWorkDir, WorkDir... workdirsToCleanup) {
        return this.getTaskFullSpecification(deploymentId, new MultiDeltaSpecification(deltaSpecification), currentWorkDir, workdirsToCleanup);
    }

    /**
     * The operation comes from commonOperation over every delta spec; when none is found it falls
     * back to NOOP. The main application is taken as the last deployed application, so the list
     * must not be empty. For example, all-MODIFY specs give "Update deployment of " plus the
     * application names and task type UPGRADE. For NOOP, and for any operation other than CREATE,
     * DESTROY or MODIFY, no case matches and null is returned.
     */
    public TaskSpecification getTaskFullSpecification(String deploymentId, MultiDeltaSpecification spec, WorkDir currentWorkDir, WorkDir... workdirsToCleanup) {
        TaskSpecification taskSpec = null;


        Operation operation = commonOperation(spec.getAllDeltaSpecifications()).orElse(NOOP);
        List<DeployedApplication> allDeployedApplications = spec.getAllDeployedApplications();
        DeployedApplication mainDeployedApplication = allDeployedApplications.get(allDeployedApplications.size()-1);
        switch (operation) {
            case CREATE:
                taskSpec = this.getTaskSpecification(deploymentId, "Initial deployment of " + applicationNames(spec), spec, currentWorkDir, mainDeployedApplication, workdirsToCleanup);
                addMetadata(taskSpec, mainDeployedApplication, TaskType.INITIAL);
                break;
            case DESTROY:
                taskSpec = this.getTaskSpecification(deploymentId, "Undeployment of " + applicationNames(spec), spec, currentWorkDir, mainDeployedApplication, workdirsToCleanup);
                addMetadata(taskSpec, mainDeployedApplication, TaskType.UNDEPLOY);
                break;
            case MODIFY:
                String description = "Update deployment of " + applicationNames(spec);
                taskSpec = this.getTaskSpecification(deploymentId, description, spec, currentWorkDir, mainDeployedApplication, workdirsToCleanup);
                addMetadata(taskSpec, mainDeployedApplication, TaskType.UPGRADE);
                break;
        }
        return taskSpec;
    }

    /**
     * Tokens are cleared before planning, so the plan and the listeners work on token-free
     * objects. The repository is scoped to currentWorkDir, and the planned phases become the
     * task's execution block.
     */
    private TaskSpecification getTaskSpecification(String taskId, String description, MultiDeltaSpecification specification, WorkDir currentWorkDir, DeployedApplication mainDeployedApplication, WorkDir... workdirsToCleanup) {
        unsetTokensForRealityPush(specification);
        Repository repository = repositoryFactory.create(currentWorkDir);
        PhasedPlan plan = planner.plan(specification, planCreationContextFactory.createPlanCreationContext(repository, artifactTransformerFactory));

        // writePlan renders the whole plan into the log message at info level, for every task.
        logger.info("Generated plan for task {}:\n{}", taskId, plan.writePlan(new StringWriter()));

        PhaseContainer executionBlock = toBlockBuilder(plan).build();

        // The task counts as a rollback only when every delta spec is a rollback; on an empty list
        // allMatch returns true.
        boolean isRollback = specification.getAllDeltaSpecifications().stream()
                .allMatch(DeltaSpecification::isRollback);

        // Success and failure policies come only from the main application, not from its
        // dependencies.
        TaskSpecification spec = new TaskSpecification(taskId, description, Permissions.getAuthentication(), currentWorkDir, executionBlock, null, true, true, isRollback, mainDeployedApplication.getOnSuccessPolicy(), mainDeployedApplication.getOnFailurePolicy());

        // The auto-detect value is stored as "true" or "false" and defaults to "false" when the
        // path is absent. If ConfigurationHolder.get() is null, the map stays empty but is still
        // set.
        String autoDetectSetting = "deploy.task.artifact-copy-strategy.autodetect";
        HashMap<String, String> configMap = new HashMap<>();
        if (ConfigurationHolder.get() != null) {
            String hasAutoDetect = ConfigurationHolder.get().hasPath(autoDetectSetting) ? Boolean.toString(ConfigurationHolder.get().getBoolean(autoDetectSetting)) : "false";
            configMap.put(autoDetectSetting, hasAutoDetect);
        }
        spec.setConfig(configMap);
        spec.getMetadata().put("enableCopyArtifactRetry", enableRetry);
        spec.getListeners().addAll(plan.getListeners());
        // The cleaner gets the extra work dirs followed by the current work dir.
        ArrayList<WorkDir> workDirs = newArrayList(workdirsToCleanup);
        workDirs.add(currentWorkDir);
        spec.getListeners().add(new WorkdirCleanerTrigger(workDirs));
        spec.getListeners().add(new ReferentialIntegrityTrigger(specification));
        // Built through the overridable factory method rather than directly, so a subclass can
        // change it.
        spec.getListeners().add(createCheckpointManagerListener(specification, plan));
        spec.getListeners().add(new TaskPathStatusListener());
        spec.getListeners().add(new DeploymentStatusListener());
        // Package dependencies are added last, after all listeners are in place.
        addTaskRefs(specification, spec, mainDeployedApplication);
        return spec;
    }

    /**
     * Each delta spec contributes its new application, or its previous one when the new one is
     * null, as in an undeploy. Entries whose application id matches the main application are
     * dropped. No de-duplication is done, so one application that appears in two specs is recorded
     * twice.
     */
    private void addTaskRefs(MultiDeltaSpecification specification, TaskSpecification spec, DeployedApplication mainDeployedApplication) {
        Stream<DeployedApplication> dependencies = specification.getAllDeltaSpecifications().stream()
                .map(spec1 -> {
                    if (spec1.getDeployedApplication() != null) {
                        return spec1.getDeployedApplication();
                    } else {
                        return spec1.getPreviousDeployedApplication();
                    }
                })
                .filter((app -> !isSameApplication(app, mainDeployedApplication)));
        dependencies.map(d -> new TaskPackageDependency(d.getName(), d.getVersion().getVersion()))
                .forEach( td -> spec.getPackageDependencies().add(td));
    }

    /**
     * Builds the checkpoint listener from the specification and the checkpoints found in the plan;
     * protected so subclasses can supply another listener.
     */
    protected ExecutionStateListener createCheckpointManagerListener(MultiDeltaSpecification specification, Plan plan) {
        return new CheckPointManagerListener(specification, plan.findCheckpoints());
    }

    /**
     * Clears $token on every deployed application, then on each delta's deployed item and on its
     * embedded deployeds. A null deployed fails the instanceof test inside unsetTokenOnCi and is
     * skipped.
     */
    private static void unsetTokensForRealityPush(MultiDeltaSpecification fullSpec) {
        for (DeployedApplication deployedApplication : fullSpec.getAllDeployedApplications()) {
            deployedApplication.set$token(null);
        }
        for (Delta delta : fullSpec.getAllDeltas()) {
            ConfigurationItem ci = delta.getDeployed();
            unsetTokenOnCi(ci);
        }
    }

    /**
     * Matches by the application id reached through each version, not by deployed application id.
     * Two deployments of the same application to different environments therefore count as the
     * same.
     */
    private boolean isSameApplication(DeployedApplication application1, DeployedApplication application2) {
        return applicationId(application1).equals(applicationId(application2));
    }

    private String applicationId(DeployedApplication application){
        return application.getVersion().getApplication().getId();
    }

    /**
     * Only BaseConfigurationItem instances carry a settable token; any other item is left as it
     * is, embedded children included.
     */
    private static void unsetTokenOnCi(ConfigurationItem ci) {
        if (ci instanceof BaseConfigurationItem) {
            BaseConfigurationItem bci = (BaseConfigurationItem) ci;
            bci.set$token(null);
            unsetTokensOnEmbeddeds(bci);
        }
    }

    /**
     * Picks containment properties of kind LIST_OF_CI or SET_OF_CI whose referenced type is
     * EmbeddedDeployed or a subtype. Each contained item goes back through unsetTokenOnCi, so
     * nested embedded deployeds are cleared recursively.
     */
    private static void unsetTokensOnEmbeddeds(BaseConfigurationItem deployed) {
        Collection<PropertyDescriptor> propertyDescriptors = deployed.getType().getDescriptor().getPropertyDescriptors();
        Collection<PropertyDescriptor> embeddedProperties = Collections2.filter(propertyDescriptors,
                pd -> pd.isAsContainment()
                        && EnumSet.of(PropertyKind.LIST_OF_CI, PropertyKind.SET_OF_CI).contains(pd.getKind())
                        && pd.getReferencedType().instanceOf(Type.<ConfigurationItem>valueOf(EmbeddedDeployed.class)));
        for (PropertyDescriptor embeddedProperty : embeddedProperties) {
            Collection<ConfigurationItem> c = (Collection<ConfigurationItem>) embeddedProperty.get(deployed);
            for (ConfigurationItem configurationItem : c) {
                unsetTokenOnCi(configurationItem);
            }
        }
    }

    /**
     * Only deployeds whose container is a Host with a non-null satellite contribute. The set
     * removes duplicates when several deployeds share a satellite.
     */
    private static Set<String> getSatelliteIds(DeployedApplication deployedApp) {
        Set<String> satelliteIds = new HashSet<>();
        for (Deployed deployed : deployedApp.getDeployeds()) {
            if (deployed.getContainer() instanceof Host) {
                Satellite satellite = ((Host) deployed.getContainer()).getSatellite();
                if (satellite != null) satelliteIds.add(satellite.getId());
            }
        }
        return satelliteIds;
    }

    /**
     * Keeps null as null rather than turning it into text; otherwise returns the decimal string of
     * the id.
     */
    private static String extractSecureId(Integer ciId) {
        return ciId == null ? null : String.valueOf(ciId);
    }

    /**
     * All values describe the main application only. Satellite ids are joined with commas, so no
     * satellites gives an empty string. The task type is stored by its enum name, for example
     * "UPGRADE".
     */
    private static void addMetadata(TaskSpecification spec, DeployedApplication deployedApp, TaskType taskType) {
        putMetadata(spec, "satellite_ids", StringUtils.join(getSatelliteIds(deployedApp), ','));
        putMetadata(spec, "environment_id", deployedApp.getEnvironment().getId());
        putMetadata(spec, "environment_internal_id", String.valueOf(deployedApp.getEnvironment().get$internalId()));
        putMetadata(spec, "environment_reference_id", String.valueOf(deployedApp.getEnvironment().get$referenceId()));
        putMetadata(spec, "environment_secured_ci", extractSecureId(deployedApp.getEnvironment().get$securedCi()));
        putMetadata(spec, "environment_directory_ref", deployedApp.getEnvironment().get$securedDirectoryReference());
        putMetadata(spec, "environment", deployedApp.getEnvironment().getName());
        putMetadata(spec, "version", deployedApp.getVersion().getName());
        putMetadata(spec, "version_id", deployedApp.getVersion().getId());
        putMetadata(spec, "application", deployedApp.getVersion().getApplication().getName());
        putMetadata(spec, "application_internal_id", String.valueOf(deployedApp.getVersion().getApplication().get$internalId()));
        putMetadata(spec, "application_reference_id", String.valueOf(deployedApp.getVersion().getApplication().get$referenceId()));
        putMetadata(spec, "application_secured_ci", extractSecureId(deployedApp.getVersion().getApplication().get$securedCi()));
        putMetadata(spec, "application_directory_ref", deployedApp.getVersion().getApplication().get$securedDirectoryReference());
        putMetadata(spec, "taskType", taskType.name());
    }
}
