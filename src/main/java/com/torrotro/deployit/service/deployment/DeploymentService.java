/*
 * Builds delta specifications for initial, upgrade and undeploy runs of a deployed application,
 * including its grouped required deployments, then turns a combined specification into an
 * executable task specification. The prepare methods take the deployment's deployed application,
 * attach its deployeds and let DeploymentOperationCalculator diff an existing set of deployeds
 * against a new one. Those results feed getTaskFullSpecification, which picks a description and
 * task type from the common operation, runs the planner against a repository on the current work
 * directory, and adds listeners, package dependencies and metadata. Preparing a specification
 * changes the application objects it is given, since deployeds are added, transient properties are
 * copied and tokens are cleared.
 */
package com.torrotro.deployit.service.deployment;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.deployment.planner.CheckPointManagerListener;
import com.torrotro.deployit.deployment.planner.DeltaSpecificationBuilder;
import com.torrotro.deployit.deployment.planner.MultiDeltaSpecification;
import com.torrotro.deployit.deployment.planner.MultiDeltaSpecificationHelper;
import com.torrotro.deployit.deployment.planner.PhasedPlan;
import com.torrotro.deployit.deployment.planner.Plan;
import com.torrotro.deployit.deployment.planner.Planner;
import com.torrotro.deployit.deployment.planner.Plans;
import com.torrotro.deployit.deployment.rules.PlanCreationContextFactory;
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
import com.torrotro.deployit.task.TaskMetadata;
import com.torrotro.deployit.task.TaskType;
import com.torrotro.deployit.task.WorkdirCleanerTrigger;
import com.torrotro.xlplatform.satellite.Satellite;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Service class that combines the preparation and generation of task/plans to be executed.
 */
@Component("deploymentService")
public class DeploymentService {

    /**
     * Used only while building a task, to turn a combined specification into a phased plan.
     */
    private final Planner planner;

    /**
     * Creates a repository rooted at the current work directory each time a task is built.
     */
    private final RepositoryAdapterFactory repositoryFactory;

    private final PlanCreationContextFactory planCreationContextFactory;

    @Autowired
    public DeploymentService(Planner planner, RepositoryAdapterFactory repositoryFactory, PlanCreationContextFactory planCreationContextFactory) {
        this.planner = planner;
        this.repositoryFactory = repositoryFactory;
        this.planCreationContextFactory = planCreationContextFactory;
    }

    /**
     * Constructs the {@link MultiDeltaSpecification Initial Specification} to create the deployed application and its required deployments
     *
     * @param deployment                  the deployment to prepare, including its grouped required deployments
     * @param existingDepoyedApplications already existing deployed applications by id, used for required deployments that are updates
     * @return specification for the deployment together with its required deployments
     */
    public MultiDeltaSpecification prepareInitialSpecification(Deployment deployment, Map<String, DeployedApplication> existingDepoyedApplications) {
        // The main specification comes first, then one list per group of required deployments,
        // keeping the groups and their order as given.
        return MultiDeltaSpecification.withDependencies(
                prepareInitialSpecification(deployment),
                prepareDependencyDeployments(deployment.getGroupedRequiredDeployments(), existingDepoyedApplications));
    }

    private DeltaSpecification prepareInitialSpecification(Deployment deployment) {
        return prepareInitialSpecification(extractDeployedApplicationWithDeployeds(deployment));
    }

    /**
     * The calculator gets an empty set as the existing side, so every deployed of the application
     * counts as new in the diff.
     */
    DeltaSpecification prepareInitialSpecification(DeployedApplication deployedApplication) {
        DeltaSpecificationBuilder builder = DeltaSpecificationBuilder.newSpecification().initial(deployedApplication);
        DeploymentOperationCalculator.calculate(builder, Sets.<Deployed>newHashSet(), deployedApplication.getDeployeds());
        return builder.build();
    }

    /**
     * Constructs the {@link MultiDeltaSpecification Upgrade Specification} from an {@link DeployedApplication existing deployedApplication} and
     * a {@link Deployment}. It is essentially a 'diff' of the {@link Deployed Deployeds} to see which ones might need a
     * {@link Operation#MODIFY} {@link Operation#CREATE} or {@link Operation#DESTROY}.
     *
     * @param deployment                  with the version of the {@link DeployedApplication} to upgrade
     * @param existingDepoyedApplications already existing deployed applications by id
     * @return specification for the deployment together with its required deployments
     */
    public MultiDeltaSpecification prepareUpgradeSpecification(Deployment deployment, Map<String, DeployedApplication> existingDepoyedApplications) {
        // The existing application is looked up by the id of the incoming deployment's deployed
        // application; if the map has no such key, the lookup gives null.
        return MultiDeltaSpecification.withDependencies(
                prepareUpgradeSpecification(deployment, existingDepoyedApplications.get(deployment.getDeployedApplication().getId())),
                prepareDependencyDeployments(deployment.getGroupedRequiredDeployments(), existingDepoyedApplications));
    }

    private DeltaSpecification prepareUpgradeSpecification(Deployment deployment, DeployedApplication existingDeployedApplication) {
        return prepareUpgradeSpecification(extractDeployedApplicationWithDeployeds(deployment), existingDeployedApplication);
    }

    DeltaSpecification prepareUpgradeSpecification(DeployedApplication newDeployedApplication, DeployedApplication existingDeployedApplication) {
        // Runs before the builder is made, so the existing application already holds the incoming
        // transient values when it is passed to upgrade.
        copyTransientProperties(newDeployedApplication, existingDeployedApplication);

        DeltaSpecificationBuilder builder = DeltaSpecificationBuilder.newSpecification().upgrade(existingDeployedApplication, newDeployedApplication);

        logger.trace("Incoming Deployeds {}", newDeployedApplication.getDeployeds());
        logger.trace("Existing Deployeds {}", existingDeployedApplication.getDeployeds());

        // The existing deployeds are the before side of the diff and the incoming ones the after
        // side, which lets the calculator sort them into create, modify and destroy.
        DeploymentOperationCalculator.calculate(builder, existingDeployedApplication.getDeployeds(), newDeployedApplication.getDeployeds());
        return builder.build();
    }

    /**
     * Each inner group becomes an inner list of specifications of the same size and order; an
     * empty outer list gives an empty result.
     */
    private List<List<DeltaSpecification>> prepareDependencyDeployments(List<List<Deployment>> groupedRequiredDeployments, Map<String, DeployedApplication> existingDepoyedApplications) {
        List<List<DeltaSpecification>> groupedDeltaSpecs = new ArrayList<>();

        for (List<Deployment> requiredDeploymentGroup : groupedRequiredDeployments) {
            groupedDeltaSpecs.add(requiredDeploymentGroup.stream()
                    .map((requiredDeployment) -> prepareDependencyDeployment(requiredDeployment, existingDepoyedApplications))
                    .collect(Collectors.toList())
            );
        }
        return groupedDeltaSpecs;
    }

    private DeltaSpecification prepareDependencyDeployment(Deployment requiredDeployment, Map<String, DeployedApplication> existingDepoyedApplications) {
        // Only INITIAL and UPDATE are handled; any other type fails with an
        // IllegalArgumentException naming the deployment id and type.
        switch (requiredDeployment.getDeploymentType()) {
            case INITIAL:
                return prepareInitialSpecification(requiredDeployment);
            case UPDATE:
                // Like the main upgrade, the existing application comes from the map by the id of
                // the required deployment's deployed application.
                return prepareUpgradeSpecification(requiredDeployment, existingDepoyedApplications.get(requiredDeployment.getDeployedApplication().getId()));
            default:
                throw new IllegalArgumentException("Deployment " + requiredDeployment.getId() + " has invalid type " + requiredDeployment.getDeploymentType());
        }
    }

    /**
     * Adds the deployeds to the deployment's own deployed application object and returns that same
     * object. The cast fails with a ClassCastException if the deployment holds some other kind of
     * item.
     */
    private static DeployedApplication extractDeployedApplicationWithDeployeds(Deployment deployment) {
        DeployedApplication deployedApp = (DeployedApplication) deployment.getDeployedApplication();
        deployedApp.addDeployeds(getDeployeds(deployment));
        return deployedApp;
    }

    private static HashSet<Deployed> getDeployeds(Deployment deployment) {
        Collection<ConfigurationItem> deployedEntities = deployment.getDeployeds();
        // only Deployed and EmbeddedDeployed are accepted, only the Deployeds are returned
        FluentIterable<ConfigurationItem> from = FluentIterable.from(deployedEntities);
        // Embedded deployeds pass this check but the filter below drops them. For example, items
        // {Deployed A, EmbeddedDeployed E} give {A}, while any item of another kind makes the
        // whole call fail.
        Checks.checkArgument(
                from.allMatch(Predicates.or(Predicates.instanceOf(Deployed.class), Predicates.instanceOf(EmbeddedDeployed.class))),
                "The Deployment can only contain Deployed or EmbeddedDeployed configuration items");
        return Sets.newHashSet(from.filter(Deployed.class));
    }

    /**
     * Only properties marked transient in the new application's type descriptor are looked at; all
     * others are skipped.
     */
    private void copyTransientProperties(DeployedApplication newDeployment, DeployedApplication existingDeployment) {
        Descriptor descriptor = newDeployment.getType().getDescriptor();

        logger.debug("Copying transient properties to previous deployed application for {}", newDeployment.getId());

        for (PropertyDescriptor pd : descriptor.getPropertyDescriptors()) {
            if (!pd.isTransient()) {
                logger.trace("Skipping copy of non-transient property {}", pd.getFqn());
                continue;
            }

            // Only overwrite if it wasn't already set
            if (pd.get(newDeployment) != null && pd.get(existingDeployment) == null) {
                logger.debug("Copying transient property {} to existing deployment", pd.getFqn());
                pd.set(existingDeployment, pd.get(newDeployment));
            } else {
                logger.trace("Skipping copy of property {} as it is either not set on 'new', or already set on 'existing'", pd.getFqn());
            }
        }
    }

    /**
     * Prepares an undeployment specification
     *
     * @param deployedApplication DeployedApplication to get the specification for
     * @return specification for undeployment
     */
    public MultiDeltaSpecification prepareUndeployment(DeployedApplication deployedApplication) {
        // Wraps a single undeploy specification with no required deployments.
        return new MultiDeltaSpecification(prepareSingleUndeployment(deployedApplication));
    }

    /**
     * Prepares an undeployment specification with dependencies
     *
     * @param deployment the parent deployment to prepare the specification for
     * @return specification for undeployment
     */
    public MultiDeltaSpecification prepareUndeploymentWithDependencies(Deployment deployment) {
        // The cast requires the deployment to hold a DeployedApplication.
        DeployedApplication deployedApplication = (DeployedApplication) deployment.getDeployedApplication();
        List<DeltaSpecification> deltaSpecifications = new ArrayList<>();
        DeltaSpecification specification = prepareSingleUndeployment(deployedApplication);
        deltaSpecifications.add(specification);
        // Each group of required deployments becomes a list of undeploy specifications for their
        // deployed applications, in the same group order.
        List<List<DeltaSpecification>> dependencies =
                dependencyStream(deployment)
                        .map(x -> x.stream().map(rd -> prepareSingleUndeployment((DeployedApplication) rd.getDeployedApplication())).collect(Collectors.toList()))
                        .collect(Collectors.toList());
        // The main application's list is put at index 0, ahead of its dependencies. For example,
        // main A with groups [[B, C], [D]] gives [[A], [B, C], [D]], handed over together with A's
        // orchestrator.
        dependencies.add(0, deltaSpecifications);
        return MultiDeltaSpecification.forUndeploy(dependencies, deployedApplication.getOrchestrator());
    }

    private Stream<List<Deployment>> dependencyStream(Deployment deployment) {
        return deployment.getGroupedRequiredDeployments().stream();
    }

    DeltaSpecification prepareSingleUndeployment(DeployedApplication deployedApplication) {
        DeltaSpecificationBuilder builder = DeltaSpecificationBuilder.newSpecification().undeploy(deployedApplication);
        // The reverse of the initial case: the application's deployeds are the existing side and
        // the new side is empty, so each of them is on the removed side of the diff.
        DeploymentOperationCalculator.calculate(builder, deployedApplication.getDeployeds(), Sets.<Deployed>newHashSet());
        return builder.build();
    }

    /**
     * Returns the {@link TaskSpecification} for a deltaSpecification
     *
     * @param currentWorkDir to use in planner context
     */
    TaskSpecification getTaskSpecification(DeltaSpecification deltaSpecification, WorkDir currentWorkDir, WorkDir... workdirsToCleanup) {
        // Wraps one specification so it goes through the same path as a specification with
        // dependencies.
        return getTaskFullSpecification(new MultiDeltaSpecification(deltaSpecification), currentWorkDir, workdirsToCleanup);
    }

    /**
     * Returns the {@link TaskSpecification} for a deltaSpecification with (optional) dependencies
     *
     * @param spec the specification including its dependencies
     */
    public TaskSpecification getTaskFullSpecification(MultiDeltaSpecification spec, WorkDir currentWorkDir, WorkDir... workdirsToCleanup) {
        TaskSpecification taskSpec = null;

        // When the specifications share no single operation, the empty result becomes NOOP, which
        // reaches the default branch below, so the method returns null and callers must allow for
        // that.
        Operation operation = MultiDeltaSpecificationHelper.commonOperation(spec.getAllDeltaSpecifications()).orElse(Operation.NOOP);

        // the main (ie last) deployed-application is used for metadata
        List<DeployedApplication> allDeployedApplications = spec.getAllDeployedApplications();
        // Takes the last element of the list; an empty list would make get throw an
        // IndexOutOfBoundsException.
        DeployedApplication mainDeployedApplication = allDeployedApplications.get(allDeployedApplications.size() - 1);

        // The three branches differ only in the description prefix and the task type written into
        // the metadata.
        switch (operation) {
            case CREATE:
                taskSpec = getTaskSpecification(
                        "Initial deployment of " + MultiDeltaSpecificationHelper.applicationNames(spec),
                        spec,
                        currentWorkDir,
                        mainDeployedApplication,
                        workdirsToCleanup);
                addMetadata(taskSpec, mainDeployedApplication, TaskType.INITIAL);
                break;
            case DESTROY:
                taskSpec = getTaskSpecification(
                        "Undeployment of " + MultiDeltaSpecificationHelper.applicationNames(spec),
                        spec,
                        currentWorkDir,
                        mainDeployedApplication,
                        workdirsToCleanup);
                addMetadata(taskSpec, mainDeployedApplication, TaskType.UNDEPLOY);
                break;
            case MODIFY:
                String description = "Update deployment of " + MultiDeltaSpecificationHelper.applicationNames(spec);
                taskSpec = getTaskSpecification(
                        description,
                        spec,
                        currentWorkDir,
                        mainDeployedApplication,
                        workdirsToCleanup);
                addMetadata(taskSpec, mainDeployedApplication, TaskType.UPGRADE);
                break;
            default:
                // return null
                break;
        }

        return taskSpec;
    }

    /**
     * Order of work: clear tokens, create a repository on the current work directory, plan, give
     * the task a random UUID, log the plan, build the phase container, then attach listeners and
     * package dependencies.
     */
    private TaskSpecification getTaskSpecification(String description, MultiDeltaSpecification specification, WorkDir currentWorkDir, DeployedApplication mainDeployedApplication, WorkDir... workdirsToCleanup) {
        // clear the $token on all deployed applications and deployeds before planning
        unsetTokensForRealityPush(specification);

        Repository repository = repositoryFactory.create(new File(currentWorkDir.getPath()));

        PhasedPlan plan = planner.plan(specification, planCreationContextFactory.createPlanCreationContext(repository));
        String taskId = UUID.randomUUID().toString();

        // The whole plan text is written into the info log under the new task id, so a task can be
        // matched to its plan in the logs.
        logger.info("Generated plan for task {}:\n{}", taskId, plan.writePlan(new StringWriter()));

        PhaseContainer executionBlock = Plans.toBlockBuilder(plan).build();
        // The authentication is read from Permissions when the specification is created.
        TaskSpecification spec = new TaskSpecification(taskId, description, Permissions.getAuthentication(), currentWorkDir, executionBlock, null, true, true);
        // The plan's own listeners are added first, ahead of those added below.
        spec.getListeners().addAll(plan.getListeners());

        // The cleaner trigger gets the extra directories first and the current work directory
        // last.
        ArrayList<WorkDir> workDirs = Lists.newArrayList(workdirsToCleanup);
        workDirs.add(currentWorkDir);

        spec.getListeners().add(new WorkdirCleanerTrigger(workDirs));
        // Receives the same specification that was planned, including its dependencies.
        spec.getListeners().add(new ReferentialIntegrityTrigger(specification));

        spec.getListeners().add(createCheckpointManagerListener(specification, plan));

        // Runs last, after all listeners are in place.
        addTaskRefs(specification, spec, mainDeployedApplication);

        return spec;
    }

    /**
     * For each delta specification this takes its deployed application, or the previous one when
     * that is null, as with an undeploy specification. Specifications whose application id matches
     * the main one are skipped, and each of the rest becomes a package dependency with its name
     * and version string.
     */
    private void addTaskRefs(MultiDeltaSpecification specification, TaskSpecification spec, DeployedApplication mainDeployedApplication) {
        Stream<DeployedApplication> dependencies =
                specification.getAllDeltaSpecifications().stream().map(spec1 -> {
                    if (spec1.getDeployedApplication() != null)
                        return spec1.getDeployedApplication();
                    else
                        return spec1.getPreviousDeployedApplication();
                }).filter(app -> !isSameApplication(app, mainDeployedApplication));
        dependencies.map(d -> new TaskPackageDependency(d.getName(), d.getVersion().getVersion())).forEach(td -> spec.getPackageDependencies().add(td));
    }

    /**
     * can be overridden by subclasses to return a task execution listener that handles finding checkpoints
     *
     * @param specification the multi delta spec
     * @param plan the plan that was created
     * @return the execution state listener for handling checkpoints
     */
    protected ExecutionStateListener createCheckpointManagerListener(MultiDeltaSpecification specification, Plan plan) {
        // Subclasses can override this; by default the checkpoints are found in the finished plan
        // and passed along with the specification.
        return new CheckPointManagerListener(specification, plan.findCheckpoints());
    }

    /**
     * Covers every deployed application and each delta's deployed, and through it the embedded
     * deployeds reachable from it.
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
     * Compares the ids of the applications behind the two versions, not the deployed applications'
     * own ids, so two deployments of one application count as the same.
     */
    private boolean isSameApplication(DeployedApplication application1, DeployedApplication application2) {
        return applicationId(application1).equals(applicationId(application2));
    }

    private String applicationId(DeployedApplication application) {
        return application.getVersion().getApplication().getId();
    }

    /**
     * Items that are not BaseConfigurationItem, including null, are left unchanged.
     */
    private static void unsetTokenOnCi(ConfigurationItem ci) {
        if (ci instanceof BaseConfigurationItem) {
            BaseConfigurationItem bci = (BaseConfigurationItem) ci;
            bci.set$token(null);
            unsetTokensOnEmbeddeds(bci);
        }
    }

    private static void unsetTokensOnEmbeddeds(BaseConfigurationItem deployed) {
        Collection<PropertyDescriptor> propertyDescriptors = deployed.getType().getDescriptor().getPropertyDescriptors();

        // Keeps only containment properties holding a list or set of configuration items whose
        // referenced type is EmbeddedDeployed or a subtype of it.
        Collection<PropertyDescriptor> embeddedProperties = Collections2.filter(propertyDescriptors, new Predicate<PropertyDescriptor>() {
            @Override
            public boolean apply(PropertyDescriptor input) {
                return input.isAsContainment() &&
                        EnumSet.of(PropertyKind.LIST_OF_CI, PropertyKind.SET_OF_CI).contains(input.getKind()) &&
                        input.getReferencedType().instanceOf(Type.valueOf(EmbeddedDeployed.class));
            }
        });

        for (PropertyDescriptor embeddedProperty : embeddedProperties) {
            // The cast is unchecked; each item goes back through unsetTokenOnCi, so embeddeds
            // nested at any depth are also cleared.
            Collection<ConfigurationItem> c = (Collection<ConfigurationItem>) embeddedProperty.get(deployed);
            for (ConfigurationItem configurationItem : c) {
                unsetTokenOnCi(configurationItem);
            }
        }
    }

    /**
     * Collects the distinct ids of satellites behind Host containers; other containers and hosts
     * without a satellite add nothing. For example, three deployeds on two hosts sharing satellite
     * S give {S}.
     */
    private static Set<String> getSatelliteIds(DeployedApplication deployedApp) {
        Set<String> satelliteIds = new HashSet<>();
        for (Deployed deployed : deployedApp.getDeployeds()) {
            if (deployed.getContainer() instanceof Host) {
                Satellite satellite = ((Host) deployed.getContainer()).getSatellite();
                if (satellite != null) {
                    satelliteIds.add(satellite.getId());
                }
            }
        }
        return satelliteIds;
    }

    private static void addMetadata(TaskSpecification spec, DeployedApplication deployedApp, TaskType taskType) {
        // The ids are joined with commas in HashSet iteration order, which is not fixed.
        TaskMetadata.putMetadata(spec, "satellite_ids", StringUtils.join(getSatelliteIds(deployedApp), ','));
        TaskMetadata.putMetadata(spec, "environment_id", deployedApp.getEnvironment().getId());
        TaskMetadata.putMetadata(spec, "environment", deployedApp.getEnvironment().getName());
        TaskMetadata.putMetadata(spec, "version", deployedApp.getVersion().getName());
        TaskMetadata.putMetadata(spec, "application", deployedApp.getVersion().getApplication().getName());
        TaskMetadata.putMetadata(spec, "taskType", taskType.name());
    }

    /**
     * Shared by all instances and used at trace, debug and info levels across the methods above.
     */
    private static final Logger logger = LoggerFactory.getLogger(DeploymentService.class);

}
