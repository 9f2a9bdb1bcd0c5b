/*
 * Test harness that wires a planner, a plan creation context factory, an inspector and an
 * in-memory repository so tests can run deployment logic without a server. A DeltaSpecification
 * becomes a PhasedPlan, which is logged together with the calling test method's name and then
 * flattened into a list of Steps. executePlan runs those steps in order, skips repository update
 * steps and stops at the first FAIL. generateDeployed creates a deployed from a deployable by
 * copying matching properties; it resolves string ids into CIs through the same repository that
 * plans and execution contexts use.
 */
package com.torrotro.deployit.test.deployment;

import com.google.common.base.Function;
import com.google.common.base.Splitter;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.configuration.XldProductConfiguration;
import com.torrotro.deployit.deployment.planner.MultiDeltaSpecification;
import com.torrotro.deployit.deployment.planner.PhasedPlan;
import com.torrotro.deployit.deployment.planner.Plan;
import com.torrotro.deployit.deployment.planner.Planner;
import com.torrotro.deployit.deployment.planner.RepositoryUpdateStep;
import com.torrotro.deployit.deployment.planner.StepPlan;
import com.torrotro.deployit.deployment.rules.PlanCreationContextFactory;
import com.torrotro.deployit.deployment.rules.RuleBasedPlannerFactory;
import com.torrotro.deployit.deployment.stager.DeploymentStager;
import com.torrotro.deployit.engine.replacer.Placeholders;
import com.torrotro.deployit.inspection.Inspector;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.execution.ExecutionContext;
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
import com.torrotro.deployit.test.support.LoggingExecutionContext;
import com.torrotro.deployit.test.support.TestExecutionContext;
import com.torrotro.deployit.test.support.TestInspectionContext;
import com.torrotro.xlplatform.config.ConfigurationHolder;
import com.torrotro.xlplatform.config.ProductConfiguration;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeployitTester {

    private final Planner planner;

    private final PlanCreationContextFactory planCreationContextFactory;
    /**
     * Not final, but both constructors set it; shutdown uses it, and it also supplies the plan
     * creation context factory.
     */
    private RuleBasedPlannerFactory factory;
    private final Inspector inspector;
    private final com.torrotro.deployit.test.repository.InMemoryRepository repository;
    private final ProductConfiguration productConfiguration;

    /**
     * Uses the factory's planner without staging. resolvePlanWithStaging adds staging by wrapping
     * this planner in a DeploymentStager.
     */
    public DeployitTester() {
        productConfiguration = new XldProductConfiguration();
        this.repository = new com.torrotro.deployit.test.repository.InMemoryRepository();
        this.repository.clear();

        new ConfigurationHolder(productConfiguration).init();
        factory = new RuleBasedPlannerFactory();
        this.planner = factory.plannerWithoutStaging();
        this.planCreationContextFactory = factory.planerCreationContextFactory();
        this.inspector = new Inspector();
    }

    /**
     * The supplied planner replaces the factory's planner. The factory is still created for the
     * plan creation context and for shutdown.
     */
    public DeployitTester(Planner planner) {
        productConfiguration = new XldProductConfiguration();
        this.repository = new com.torrotro.deployit.test.repository.InMemoryRepository();
        this.repository.clear();
        new ConfigurationHolder(productConfiguration).init();
        factory = new RuleBasedPlannerFactory();
        this.planCreationContextFactory = factory.planerCreationContextFactory();
        this.planner = planner;

        this.inspector = new Inspector();
    }

    /**
     * Delegates to the factory's shutdownTheSystem; since both constructors set factory, the call
     * is made whenever shutdown runs.
     */
    public void shutdown(){
        if(factory != null){
            factory.shutdownTheSystem();
        }
    }

    @Deprecated
    public static DeployitTester build() {
        return new DeployitTester();
    }

    /**
     * Lists.transform returns a lazy view, so the StepWithDelta to Step mapping runs again on each
     * element access instead of once.
     */
    public List<Step> resolvePlan(DeltaSpecification spec) {
        return Lists.transform(PlanUtils.flattenPlan(resolve(spec)), StepPlan.stepsWithDeltaToSteps);
    }

    @Deprecated
    public List<Step> resolvePlanWithStaging(String taskId, DeltaSpecification spec) {
        // taskId is ignored; the call goes straight to the one-argument overload.
        return resolvePlanWithStaging(spec);
    }

    public List<Step> resolvePlanWithStaging(DeltaSpecification spec) {
        // A new DeploymentStager and a new plan creation context over the repository are created
        // on each call, and the plan is logged before flattening.
        PhasedPlan plan = new DeploymentStager(planner).plan(new MultiDeltaSpecification(spec), planCreationContextFactory.createPlanCreationContext(repository));

        planLogger.info("Generated plan for {}:\n{}\n", firstCallerOnStack("com.torrotro"), plan.writePlan(new StringWriter()));
        return Lists.transform(PlanUtils.flattenPlan(plan), StepPlan.stepsWithDeltaToSteps);
    }

    /**
     * Static form for callers that already hold a Plan; it flattens the plan the same way as the
     * instance method.
     */
    public static List<Step> resolvePlan(Plan plan) {
        return Lists.transform(PlanUtils.flattenPlan(plan), StepPlan.stepsWithDeltaToSteps);
    }

    public static List<StepPlan.Checkpoint> resolveCheckpoints(Plan plan) {
        return PlanUtils.resolveCheckpoints(plan);
    }

    /**
     * writePlan renders the plan into a StringWriter for the log line, so the plan text is built
     * even when the logger ignores info.
     */
    public PhasedPlan resolve(DeltaSpecification spec) {
        PhasedPlan plan = planner.plan(new MultiDeltaSpecification(spec), planCreationContextFactory.createPlanCreationContext(repository));
        planLogger.info("Generated plan for {}:\n{}\n", firstCallerOnStack("com.torrotro"), plan.writePlan(new StringWriter()));
        return plan;
    }

    /**
     * Scans from the bottom of the stack (the outermost frame) upward and returns the method of
     * the first frame whose class name has the prefix. Example: for frames [firstCallerOnStack,
     * resolve, resolvePlan, MyTest.testX, junit…], with MyTest under com.torrotro, the junit
     * frames are skipped and "testX" is returned. If no frame matches, the result is "<unknown>".
     */
    private static String firstCallerOnStack(String packagePrefix) {
        StackTraceElement[] stackTrace = new Exception().getStackTrace();
        for(int i = stackTrace.length - 1; i >= 0; i--) {
            StackTraceElement frame = stackTrace[i];
            if (frame.getClassName().startsWith(packagePrefix)) {
                return frame.getMethodName();
            }
        }
        return "<unknown>";
    }

    /**
     * @deprecated use {@link #runInspectionTask(com.torrotro.deployit.plugin.api.udm.ConfigurationItem)} instead,
     * since this does not actually simulate an inspection task running on the system.
     */
    @Deprecated
    public List<ConfigurationItem> inspect(ConfigurationItem item) {
        // The logging context lives only for this call and is destroyed in finally, even if
        // inspection throws.
        LoggingExecutionContext ctx = new LoggingExecutionContext(DeployitTester.class);
        try {
            return inspect(item, ctx);
        }
        finally {
            ctx.destroy();
        }
    }

    /**
     * @deprecated use {@link #runInspectionTask(com.torrotro.deployit.plugin.api.udm.ConfigurationItem, com.torrotro.deployit.test.support.TestExecutionContext)} instead,
     * since this does not actually simulate an inspection task running on the system.
     */
    @Deprecated
    public List<ConfigurationItem> inspect(ConfigurationItem item, ExecutionContext ctx) {
        // Calls the inspector directly on the given context instead of collecting and running
        // inspection steps.
        return inspector.inspect(item, ctx);
    }

    public List<ConfigurationItem> runInspectionTask(ConfigurationItem item) {
        // A fresh TestExecutionContext over the tester's repository is created for each call and
        // destroyed afterwards.
        TestExecutionContext executionContext = new TestExecutionContext(repository);
        try {
            return runInspectionTask(item, executionContext);
        } finally {
            executionContext.destroy();
        }
    }

    /**
     * Runs an inspection task on the system and returns the discovered {@link com.torrotro.deployit.plugin.api.udm.ConfigurationItem}s.
     *
     * @param item the CI to set off the inspection task for.
     * @param executionContext a {@link com.torrotro.deployit.test.support.TestExecutionContext}.
     * @return the CIs discovered by the inspection task.
     */
    public List<ConfigurationItem> runInspectionTask(ConfigurationItem item, TestExecutionContext executionContext) {
        // Inspector.inspect records steps in the inspection context; they are executed next, and
        // only a FAIL exit code raises an error. An empty step list yields PAUSE and still returns
        // the inspected CIs, copied into a new list.
        TestInspectionContext inspectionContext = executionContext.getInspectionContext();
        Inspector.inspect(item, inspectionContext);
        StepExitCode result = executePlan(inspectionContext.getSteps(), executionContext);
        if (result == StepExitCode.FAIL) {
            throw new DeployitTesterException("Inspection of %s failed.", item);
        }
        return new ArrayList<>(inspectionContext.getInspected().values());
    }

    public Deployed generateDeployed(Deployable d, Container c, Type deployedType) {
        return generateDeployed(d, c, deployedType, null);
    }

    @SuppressWarnings("unchecked")
    public Deployed generateDeployed(Deployable d, Container c, Type deployedType, Map<String, String> placeholders) {

        Descriptor deployed = DescriptorRegistry.getDescriptor(deployedType);
        // The id joins the container id and the deployable id's last segment. For example,
        // container "Infrastructure/host/server" and deployable "Applications/app/1.0/war" give
        // "Infrastructure/host/server/war".
        Deployed<Deployable, Container> configurationItem = (Deployed<Deployable, Container>) deployed.newInstance(c.getId() + "/" + substringAfterLastSlash(d.getId()));
        configurationItem.setDeployable(d);
        configurationItem.setContainer(c);

        Descriptor deployableDescriptor = DescriptorRegistry.getDescriptor(d.getType());

        // Only properties that exist on both the deployed type and the deployable type are copied.
        // Placeholders get a fresh empty map instead of the deployable's value.
        for(PropertyDescriptor propertyDescriptor : deployed.getPropertyDescriptors()) {
            String name = propertyDescriptor.getName();
            PropertyDescriptor deployablePropertyDescriptor = deployableDescriptor.getPropertyDescriptor(name);
            if(deployablePropertyDescriptor != null) {
                if(propertyDescriptor.getName().equals("placeholders")) {
                    propertyDescriptor.set(configurationItem, Maps.newHashMap());
                } else {
                    propertyDescriptor.set(configurationItem, convertCiValuesIfNeeded(deployablePropertyDescriptor.get(d), propertyDescriptor, deployablePropertyDescriptor));
                }
            }
        }
        // Placeholders passed in overwrite what the copy loop set, and replacement then runs with
        // SimpleReplacer. Non-derived deployeds skip this step entirely.
        if (configurationItem instanceof DerivedArtifact) {
            DerivedArtifact<?> da = (DerivedArtifact<?>) configurationItem;
            if (placeholders != null) {
                da.setPlaceholders(placeholders);
            }
            Placeholders.replacePlaceholders(da, new SimpleReplacer());
        }
        return configurationItem;
    }

    @SuppressWarnings("unchecked")
    private Object convertCiValuesIfNeeded(Object o, PropertyDescriptor deployedPropertyDescriptor, PropertyDescriptor deployablePropertyDescriptor) {
        if(o == null) {
            return null;
        }
        if(deployablePropertyDescriptor.getKind() == PropertyKind.STRING && deployedPropertyDescriptor.getKind() == PropertyKind.CI) {
            return repository.read(((String) o));
        } else if (deployablePropertyDescriptor.getKind() == PropertyKind.LIST_OF_STRING
                            && deployedPropertyDescriptor.getKind() == PropertyKind.LIST_OF_CI) {
            return Lists.newArrayList(Lists.transform((List<String>) o, idToCi));
        } else if (deployablePropertyDescriptor.getKind() == PropertyKind.STRING
                            && deployedPropertyDescriptor.getKind() == PropertyKind.LIST_OF_CI) {
            return Lists.newArrayList(Iterables.transform(STRING_TO_COLLECTION_SPLITTER.split((String) o), idToCi));
        } else if (deployablePropertyDescriptor.getKind() == PropertyKind.SET_OF_STRING
                            && deployedPropertyDescriptor.getKind() == PropertyKind.SET_OF_CI) {
            return Sets.newHashSet(Collections2.transform((Set<String>) o, idToCi));
        } else if (deployablePropertyDescriptor.getKind() == PropertyKind.STRING
                            && deployedPropertyDescriptor.getKind() == PropertyKind.SET_OF_CI) {
            return Sets.newHashSet(Iterables.transform(STRING_TO_COLLECTION_SPLITTER.split((String) o), idToCi));
        }
        return o;
    }

    /**
     * An instance field rather than a static one because it reads from this tester's repository.
     */
    private Function<String, Object> idToCi = new Function<String, Object>() {
        @Override
        public Object apply(String input) {
            return repository.read(input);
        }
    };

    /**
     * Empty pieces are dropped but pieces are not trimmed, so "a, b" yields "a" and " b".
     */
    private static final Splitter STRING_TO_COLLECTION_SPLITTER = Splitter.on(',').omitEmptyStrings();

    /**
     * Example: "Applications/app/1.0/war" gives "war"; an id with no slash is returned whole.
     */
    private static String substringAfterLastSlash(String id) {
        int i = id.lastIndexOf('/');
        if(i > -1) {
            return id.substring(i+1);
        } else {
            return id;
        }
    }

    /**
     * The context is tied to the runtime class and the tester's repository and is always destroyed
     * after the run.
     */
    public StepExitCode executePlan(List<Step> plan) {
        TestExecutionContext ctx = new TestExecutionContext(getClass(), repository);
        try {
            return executePlan(plan, ctx);
        } finally {
            ctx.destroy();
        }
    }

    /**
     * The result starts as PAUSE, so an empty list, or one holding only RepositoryUpdateSteps,
     * returns PAUSE. Otherwise the last executed step's code is returned, unless a FAIL stops the
     * loop early. Any exception thrown by a step is wrapped in DeployitTesterException.
     */
    public static StepExitCode executePlan(List<Step> steps, com.torrotro.deployit.plugin.api.flow.ExecutionContext context) {
        StepExitCode result = StepExitCode.PAUSE;
        try {
            for (int i = 0; i < steps.size(); i++) {
                Step step = steps.get(i);
                if (!(step instanceof RepositoryUpdateStep)) {
                    result = step.execute(context);
                    if (result == StepExitCode.FAIL) {
                        return result;
                    }
                }
            }
        } catch (Exception e) {
            throw new DeployitTesterException(e);
        }
        return result;
    }

    /**
     * The message constructor formats its arguments with String.format, so the message must use %
     * placeholders.
     */
    public static class DeployitTesterException extends RuntimeException {
        DeployitTesterException(String message, Object... params) {
            super(String.format(message, params));
        }

        DeployitTesterException(Exception e) {
            super(e);
        }
    }

    /**
     * This is the same store used for plan creation, CI resolution and the tester's execution
     * contexts.
     */
    public Repository repository() {
        return repository;
    }

    /**
     * Use {@link #repository()} instead.
     *
     * @return a new {@link InMemoryRepository} wrapping the tester's repository
     */
    @Deprecated
    public InMemoryRepository getRepository() {
        // Each call returns a new adapter, but every adapter shares the one underlying repository.
        return new InMemoryRepository(repository);
    }

    /**
     * The logger is named after StepPlan, so plan output goes to that logging category.
     */
    private static final Logger planLogger = LoggerFactory.getLogger(StepPlan.class);
}
