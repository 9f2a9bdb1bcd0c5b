/*
 * Drives deployment-planning tests against a fresh in-memory repository. It turns a delta
 * specification into a plan through the configured planner, can run the deployment stager on that
 * plan, flattens the plan into steps and executes those steps in order against a test execution
 * context. It also builds deployed items from a deployable and a container by copying matching
 * properties, and runs inspection of a configuration item by executing the steps the inspector
 * collected. Every constructor initializes the configuration holder and creates the planner
 * factory. The repository and the plan-creation context factory are shared by planning, deployed
 * generation and execution.
 */
package com.torrotro.deployit.test.deployment;

import com.google.common.base.Function;
import com.google.common.base.Splitter;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.typesafe.config.ConfigFactory;
import com.torrotro.deployit.deployment.planner.MultiDeltaSpecification;
import com.torrotro.deployit.deployment.planner.PhasedPlan;
import com.torrotro.deployit.deployment.planner.PipedPlanner;
import com.torrotro.deployit.deployment.planner.Plan;
import com.torrotro.deployit.deployment.planner.Planner;
import com.torrotro.deployit.deployment.planner.RepositoryUpdateStep;
import com.torrotro.deployit.deployment.planner.StepPlan;
import com.torrotro.deployit.deployment.rules.PlanCreationContext;
import com.torrotro.deployit.deployment.rules.PlanCreationContextFactory;
import com.torrotro.deployit.deployment.rules.RuleBasedPlannerFactory;
import com.torrotro.deployit.deployment.service.ArtifactTransformerFactory;
import com.torrotro.deployit.deployment.stager.DeploymentStager;
import com.torrotro.deployit.inspection.Inspector;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.artifact.DerivedArtifact;
import com.torrotro.deployit.test.repository.InMemoryRepository;
import com.torrotro.deployit.test.support.TestExecutionContext;
import com.torrotro.deployit.test.support.TestInspectionContext;
import com.torrotro.xldeploy.packager.io.StreamerFactory;
import com.torrotro.xldeploy.packager.placeholders.DerivedArtifactEnricher;
import com.torrotro.xlplatform.config.ConfigurationHolder;
import com.torrotro.xlplatform.config.ProductConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

public class DeployitTester {
    private final Planner planner;
    private final PlanCreationContextFactory planCreationContextFactory;
    private final RuleBasedPlannerFactory factory;
    private final InMemoryRepository repository;
    /**
     * Supplies the product configuration by loading the classpath resource
     * centralConfiguration/deploy-task.yaml with the context class loader, parsing it as YAML into
     * a map and turning that map into a Typesafe Config; the stream is closed in the finally block
     * whether or not parsing succeeds, and close errors are only logged.
     */
    private final ProductConfiguration productConfiguration = () -> {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        InputStream inputStream = null;
        try {
            inputStream = classLoader.getResource("centralConfiguration/deploy-task.yaml").openStream();
        } catch (IOException e) {
            planLogger.error("Error occurred", e);
        }
        try {
            return ConfigFactory.parseMap(new Yaml().load(inputStream));
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    planLogger.error("Error occurred", e);
                }
            }
        }
    };

    /**
     * Maps a configuration item id to the item read from this tester's repository; the list and
     * set conversions in convertCiValuesIfNeeded use it, so the ids must already be stored there.
     */
    private final Function<String, Object> idToCi = new Function<String, Object>() {
        @Nullable
        @Override
        public Object apply(@Nullable String input) {
            return repository.read(input);
        }
    };
    private final ArtifactTransformerFactory artifactTransformerFactory;


    public DeployitTester() {
        // Each instance starts with its own in-memory repository, cleared so that nothing is
        // present before a test stores items.
        this.repository = new InMemoryRepository();
        repository.clear();
        // Initializes the configuration holder with the YAML-backed product configuration above,
        // before the planner factory is created.
        new ConfigurationHolder(productConfiguration).init();
        factory = new RuleBasedPlannerFactory();
        planCreationContextFactory = factory.planerCreationContextFactory();
        artifactTransformerFactory = createArtifactTransformerFactory();
        // Without an explicit planner the tester plans without staging; resolvePlanWithStaging
        // runs the stager as a separate step.
        planner = factory.plannerWithoutStaging();
    }

    /**
     * Same setup as the default constructor, but artifact transformer lookups go to the supplied
     * factory instead of the one that always throws.
     */
    public DeployitTester(final ArtifactTransformerFactory artifactTransformerFactory) {
        this.repository = new InMemoryRepository();
        repository.clear();
        new ConfigurationHolder(productConfiguration).init();
        factory = new RuleBasedPlannerFactory();
        planCreationContextFactory = factory.planerCreationContextFactory();
        this.artifactTransformerFactory = artifactTransformerFactory;
        planner = factory.plannerWithoutStaging();
    }

    /**
     * Uses the supplied planner in place of the factory's planner without staging; the factory is
     * still created because it provides the plan-creation context factory and shutdown.
     */
    public DeployitTester(Planner planner) {
        this.repository = new InMemoryRepository();
        repository.clear();
        new ConfigurationHolder(productConfiguration).init();
        factory = new RuleBasedPlannerFactory();
        planCreationContextFactory = factory.planerCreationContextFactory();
        artifactTransformerFactory = createArtifactTransformerFactory();
        this.planner = planner;
    }

    public DeployitTester(Planner planner, final ArtifactTransformerFactory artifactTransformerFactory) {
        this.repository = new InMemoryRepository();
        repository.clear();
        new ConfigurationHolder(productConfiguration).init();
        factory = new RuleBasedPlannerFactory();
        planCreationContextFactory = factory.planerCreationContextFactory();
        this.artifactTransformerFactory = artifactTransformerFactory;
        this.planner = planner;
    }

    /**
     * Default implementation for ArtifactTransformers
     *
     * @return Default implementation for ArtifactTransformerFactory
     */
    private ArtifactTransformerFactory createArtifactTransformerFactory() {
        // Every lookup fails with a DeployitTesterException naming the requested transformer, so
        // plans that need a transformer only work when a factory was passed to the constructor.
        return artifactTransformerName -> {
            throw new DeployitTesterException("Missing ArtifactTransformer reference for name (try initializing artifactTransformerFactory) %s", artifactTransformerName);
        };
    }

    /**
     * Shuts the system down through the planner factory; call it once the tester is no longer
     * needed.
     */
    public void shutdown(){
        if (factory != null) {
           factory.shutdownTheSystem();
        }
    }

    /**
     * Generates a plan based on the provided delta specification and transforms it into a list of steps.
     *  This method does not run the deployment stager on the plan.
     * @param spec the delta specification used to generate the plan
     * @return a list of steps representing the generated plan
     */
    public List<Step> resolvePlan(DeltaSpecification spec) {

        Plan plan = resolve(spec);
        // Lists.transform returns a lazy view, so each flattened step-with-planning-info is
        // converted to its step only when it is read.
        return Lists.transform(PlanUtils.flattenPlan(plan), StepPlan.stepsWithDeltaToSteps);
    }

    /**
     * Plans the same way resolve does, then passes the phased plan through DeploymentStager with
     * the same delta specification and plan-creation context; the staged plan is what gets logged
     * and flattened.
     */
    public List<Step> resolvePlanWithStaging(DeltaSpecification spec) {
        MultiDeltaSpecification multiDeltaSpecification = new MultiDeltaSpecification(spec);
        PlanCreationContext planCreationContext = planCreationContextFactory.createPlanCreationContext(repository, artifactTransformerFactory);
        PhasedPlan phasedPlan = planner.plan(multiDeltaSpecification, planCreationContext);
        PhasedPlan plan = new DeploymentStager()
                .transform(
                        new PipedPlanner.TransformerContext(phasedPlan, multiDeltaSpecification, planCreationContext));
        planLogger.info("Generated plan for {}:\n{}\n", firstCallerOnStack("com.torrotro"), plan.writePlan(new StringWriter()));
        return Lists.transform(PlanUtils.flattenPlan(plan), StepPlan.stepsWithDeltaToSteps);
    }

    /**
     * Flattens an existing plan without planning or logging; the same lazy conversion to steps
     * applies.
     */
    public static List<Step> resolvePlan(Plan plan) {
        return Lists.transform(PlanUtils.flattenPlan(plan), StepPlan.stepsWithDeltaToSteps);
    }

    /**
     * Only the first phase of a phased plan contributes checkpoints; see
     * PlanUtils.resolveCheckpoints.
     */
    public static List<StepPlan.Checkpoint> resolveCheckpoints(Plan plan) {
        return PlanUtils.resolveCheckpoints(plan);
    }

    /**
     * Generate a plan with the given specification using the configured planner
     *
     * @param spec the specification
     * @return the phased plan
     */
    public PhasedPlan resolve(DeltaSpecification spec) {
        // Each call creates a new plan-creation context from the shared repository and artifact
        // transformer factory, so items stored before the call are visible to the planner.
        PhasedPlan plan = planner.plan(new MultiDeltaSpecification(spec), planCreationContextFactory.createPlanCreationContext(repository, artifactTransformerFactory));
        //guess the caller method for logging
        planLogger.info("Generated plan for {}:\n{}\n", firstCallerOnStack("com.torrotro"), plan.writePlan(new StringWriter()));
        return plan;
    }

    /**
     * Walks the current stack from the outermost frame until it finds the first class with the given prefix, then
     * returns the name of the containing method.
     */
    private static String firstCallerOnStack(String packagePrefix) {
        final StackTraceElement[] stackTrace = new Exception().getStackTrace();
        // Scanning from the end of the array starts at the outermost frame, so for a stack of
        // firstCallerOnStack, resolve, a test method in a com.torrotro class and then the test
        // runner, the first match is the test method; if no frame matches, "<unknown>" is
        // returned.
        for (int i = stackTrace.length - 1; i >= 0; i--) {
            final StackTraceElement frame = stackTrace[i];
            if (frame.getClassName().startsWith(packagePrefix)) {
                return frame.getMethodName();
            }
        }
        return "<unknown>";
    }

    public List<ConfigurationItem> runInspectionTask(ConfigurationItem ci) {
        // The context is destroyed after inspection even when inspection fails or throws.
        TestExecutionContext executionContext = new TestExecutionContext(repository);
        try {
            return runInspectionTask(ci, executionContext);
        } finally {
            executionContext.destroy();
        }
    }

    public List<ConfigurationItem> runInspectionTask(ConfigurationItem ci, TestExecutionContext executionContext) {
        TestInspectionContext inspectionContext = executionContext.getInspectionContext();
        // Inspection records steps and inspected items in the inspection context; the steps run
        // only in the executePlan call below.
        Inspector.inspect(ci, inspectionContext);

        final StepExitCode result = executePlan(inspectionContext.getSteps(), executionContext);
        // A FAIL result becomes an exception here, while a PAUSE result is accepted and the items
        // inspected so far are returned.
        if (result == StepExitCode.FAIL) {
            throw new DeployitTesterException("Inspection of %s failed.", ci);
        }

        // Copies the inspected items into a new list, in the iteration order of the map's values.
        return new ArrayList<ConfigurationItem>(inspectionContext.getInspected().values());
    }

    public Deployed generateDeployed(Deployable d, Container c, Type deployedType) {
        return generateDeployed(d, c, deployedType, null);
    }

    public Deployed generateDeployed(Deployable d, Container c, Type deployedType, Map<String,String> placeholders) {
        Descriptor deployed = DescriptorRegistry.getDescriptor(deployedType);
        // The deployed id is the container id plus the last segment of the deployable id, e.g.
        // container Infrastructure/host and deployable Applications/app/1.0/war give
        // Infrastructure/host/war.
        Deployed<Deployable, Container> configurationItem = (Deployed) deployed.newInstance(c.getId() + "/" + substringAfterLastSlash(d.getId()));
        configurationItem.setDeployable(d);
        configurationItem.setContainer(c);

        Descriptor deployableDescriptor = DescriptorRegistry.getDescriptor(d.getType());

        for (PropertyDescriptor propertyDescriptor : deployed.getPropertyDescriptors()) {
            String name = propertyDescriptor.getName();
            // If there's an existing property descriptor on the deployable, use the value from there
            PropertyDescriptor deployablePropertyDescriptor = deployableDescriptor.getPropertyDescriptor(name);
            // Only properties that also exist on the deployable's type are copied; any other
            // property of the deployed stays as newInstance produced it.
            if (deployablePropertyDescriptor != null) {
                if (propertyDescriptor.getName().equals("placeholders")) {
                    // A placeholders property is never copied from the deployable; it starts as an
                    // empty map and is filled only by the placeholders argument below for derived
                    // artifacts.
                    propertyDescriptor.set(configurationItem, Maps.newHashMap());
                } else {
                    propertyDescriptor.set(configurationItem, convertCiValuesIfNeeded(deployablePropertyDescriptor.get(d), propertyDescriptor, deployablePropertyDescriptor));
                }
            }
        }

        if (configurationItem instanceof DerivedArtifact) {
            DerivedArtifact da =(DerivedArtifact)configurationItem;
            // A null map keeps the empty map set above.
            if (placeholders != null) {
                da.setPlaceholders(placeholders);
            }

            // Enrichment runs after all properties and placeholders are set, using the default
            // streamer mappings.
            DerivedArtifactEnricher.apply(da, StreamerFactory.defaultMappings()).enrichArtifact();
        }

        return configurationItem;
    }

    // Deployable properties holding ids may need to become actual config items on the deployed.
    // A general implementation of this is available in the reflect package but that
    // is too cumbersome to use here since input/output values come from actual properties
    // so the easiest thing is to just convert the types on basis of property kinds
    private Object convertCiValuesIfNeeded(Object o, PropertyDescriptor deployedPropertyDescriptor, PropertyDescriptor deployablePropertyDescriptor) {
        // Null values pass through unchanged, so an unset id property stays unset on the deployed.
        if (o == null) {
            return null;
        }
        if (deployablePropertyDescriptor.getKind() == PropertyKind.STRING && deployedPropertyDescriptor.getKind() == PropertyKind.CI) {
            // A single id string becomes the item read from the repository for that id.
            return repository.read((String) o);
        } else if (deployablePropertyDescriptor.getKind() == PropertyKind.LIST_OF_STRING && deployedPropertyDescriptor.getKind() == PropertyKind.LIST_OF_CI) {
            //noinspection unchecked
            return Lists.newArrayList(Lists.transform((List<String>) o, idToCi));
        } else if (deployablePropertyDescriptor.getKind() == PropertyKind.STRING && deployedPropertyDescriptor.getKind() == PropertyKind.LIST_OF_CI) {
            // A comma-separated id string becomes a list of items in the same order; the splitter
            // drops empty pieces, so "a,,b" yields the items for a and b. Copying into a new list
            // here and in the list-of-strings branch forces every repository read now instead of
            // through a lazy view.
            return Lists.newArrayList(Iterables.transform(STRING_TO_COLLECTION_SPLITTER.split((String) o), idToCi));
        } else if (deployablePropertyDescriptor.getKind() == PropertyKind.SET_OF_STRING && deployedPropertyDescriptor.getKind() == PropertyKind.SET_OF_CI) {
            //noinspection unchecked
            return Sets.newHashSet(Collections2.transform((Set<String>) o, idToCi));
        } else if (deployablePropertyDescriptor.getKind() == PropertyKind.STRING && deployedPropertyDescriptor.getKind() == PropertyKind.SET_OF_CI) {
            // Same split for a set-of-CI target; the result is a HashSet, so the order of the ids
            // is not kept.
            return Sets.newHashSet(Iterables.transform(STRING_TO_COLLECTION_SPLITTER.split((String) o), idToCi));
        } else {
            // Any other pairing of kinds, including identical kinds, is copied as is.
            return o;
        }
    }

    /**
     * Splits on commas only and does not trim, so "a, b" asks the repository for " b".
     */
    private static final Splitter STRING_TO_COLLECTION_SPLITTER = Splitter.on(',').omitEmptyStrings();

    private static String substringAfterLastSlash(String id) {
        // Returns the text after the last slash, or the whole id when it has none, e.g. "a/b/c"
        // gives "c" and "c" gives "c".
        int i = id.lastIndexOf('/');
        if (i > -1) {
            return id.substring(i + 1);
        } else {
            return id;
        }
    }

    public StepExitCode executePlan(List<Step> plan) {
        // The context built from this class and the repository is destroyed once execution ends,
        // whether it succeeds, fails or throws.
        final TestExecutionContext ctx = new TestExecutionContext(getClass(), repository);
        try {
            return executePlan(plan, ctx);
        } finally {
            ctx.destroy();
        }
    }

    public static StepExitCode executePlan(List<Step> steps, final ExecutionContext context) {
        // PAUSE is returned when the list is empty or every step is a RepositoryUpdateStep;
        // otherwise the result is the code of the last step executed.
        StepExitCode result = StepExitCode.PAUSE;
        try {
            for (int i = 0; i < steps.size(); i++) {
                final Step step = steps.get(i);
                // Steps of type RepositoryUpdateStep are skipped entirely.
                if(!(step instanceof RepositoryUpdateStep)) {
                    result = step.execute(context);
                    // Execution stops at the first FAIL and later steps do not run; any other
                    // code, PAUSE included, does not stop the loop and is replaced by the next
                    // executed step's code.
                    if (result == StepExitCode.FAIL) return result;
                }
            }
            return result;
        } catch (Exception e) {
            // Any exception from a step, checked or unchecked, is wrapped in
            // DeployitTesterException, so callers see a single runtime type.
            throw new DeployitTesterException(e);
        }
    }

    /**
     * Exposes the tester's repository so tests can store the items that planning and deployed
     * generation then read.
     */
    public Repository repository() {
        return repository;
    }

    /**
     * Runtime exception for tester failures; the message is passed through String.format, so
     * "Inspection of %s failed." with an item puts that item's toString in place of %s.
     */
    static public class DeployitTesterException extends RuntimeException {
        DeployitTesterException(String message, Object... params) {
            super(String.format(message, params));
        }

        DeployitTesterException(Exception e) {
            super(e);
        }
    }

    /**
     * Logs under the StepPlan class name, so plan output appears in that logger's category rather
     * than this class's.
     */
    private final static Logger planLogger = LoggerFactory.getLogger(StepPlan.class);
}
