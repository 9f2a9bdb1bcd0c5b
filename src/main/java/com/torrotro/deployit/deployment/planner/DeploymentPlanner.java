/*
 * Keeps a map from names to orchestrators and turns a multi-application specification into a plan
 * with one phase. For each specification, plan asks orchestratorNames which orchestrators apply.
 * orchestrate and nest build a possibly nested orchestration from them. toPlan walks that tree and
 * hands each interleaved leaf to planSteps, which runs the registry's delta rules and plan rules
 * against a new StepPlan. processorSteps calls the pre- and post-plan processor methods through
 * reflection.
 */
package com.torrotro.deployit.deployment.planner;

import com.torrotro.deployit.deployment.rules.OldRule;
import com.torrotro.deployit.deployment.rules.PlanCreationContext;
import com.torrotro.deployit.engine.spi.orchestration.CompositeOrchestration;
import com.torrotro.deployit.engine.spi.orchestration.InterleavedOrchestration;
import com.torrotro.deployit.engine.spi.orchestration.Orchestration;
import com.torrotro.deployit.engine.spi.orchestration.Orchestrator;
import com.torrotro.deployit.engine.spi.orchestration.ParallelOrchestration;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.deployment.specification.Deltas;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;

import com.torrotro.deployit.booter.local.utils.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.javadude.scannit.Scannit;

/**
 * Plans a deployment: each delta specification is orchestrated by the orchestrators its deployed application
 * names (nested: each next orchestrator splits the interleaved parts of the one before; "default" when none),
 * the interleaved parts become step plans filled by the rules, serial and parallel parts become serial and
 * parallel plans; steps of pre-plan processors run before and of post-plan processors after them. The groups of
 * the specification (dependencies first) run one after another, the
 * specifications of one group side by side, all in one phase.
 */
public class DeploymentPlanner implements Planner {
    /**
     * Used when the deployed application names no orchestrator. If the map has no entry under this
     * name, planning fails with the unknown-orchestrator error.
     */
    public static final String DEFAULT_ORCHESTRATOR = "default";

    private final Map<String, Orchestrator> orchestrators;

    /**
     * The map is kept as given, not copied, so later changes to it are seen by the next call to
     * plan.
     */
    public DeploymentPlanner(Map<String, Orchestrator> orchestrators) {
        this.orchestrators = orchestrators;
    }

    /** A planner with the orchestrators Scannit has found, by the names in their metadata. */
    public static DeploymentPlanner withOrchestrators(Scannit scannit) {
        Map<String, Orchestrator> byName = new HashMap<>();
        // Each annotated class is created through its no-argument constructor. When two classes
        // share a name, only the one put last stays.
        for (Class<?> c : scannit.getTypesAnnotatedWith(Orchestrator.Metadata.class)) {
            try {
                byName.put(c.getAnnotation(Orchestrator.Metadata.class).name(), (Orchestrator) c.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new PlannerException(e);
            }
        }
        return new DeploymentPlanner(byName);
    }

    @Override
    public PhasedPlan plan(MultiDeltaSpecification rootDeltaSpec, PlanCreationContext context) {
        List<Plan> groups = new ArrayList<>();
        for (List<DeltaSpecification> group : rootDeltaSpec.getAllGroupedDeltaSpecifications()) {
            List<Plan> plans = new ArrayList<>();
            for (DeltaSpecification spec : group) {
                StepPlan pre = processorSteps("Pre-plan", context.getRuleRegistry().getPreProcessors(), spec);
                Plan main = toPlan(orchestrate(spec, orchestratorNames(spec), 0), spec, context);
                StepPlan post = processorSteps("Post-plan", context.getRuleRegistry().getPostProcessors(), spec);
                List<Plan> parts = new ArrayList<>();
                // Empty processor plans are left out. With neither, the main plan stands alone
                // instead of being wrapped; e.g. a pre plan with 2 steps and no post gives
                // SerialPlan[pre, main] under main's description.
                if (!pre.getSteps().isEmpty()) parts.add(pre);
                parts.add(main);
                if (!post.getSteps().isEmpty()) parts.add(post);
                plans.add(parts.size() == 1 ? main : new SerialPlan(main.getDescription(), parts));
            }
            if (!plans.isEmpty()) {
                // A group with one specification is used directly. Several specifications run in a
                // ParallelPlan with no description.
                groups.add(plans.size() == 1 ? plans.get(0) : new ParallelPlan(null, plans));
            }
        }
        // The last specification in the overall order names the whole plan, so this needs at least
        // one specification.
        DeltaSpecification main = rootDeltaSpec.getAllDeltaSpecifications().get(rootDeltaSpec.getAllDeltaSpecifications().size() - 1);
        String description = describe(main);
        Plan plan = groups.size() == 1 ? groups.get(0) : new SerialPlan(description, groups);
        return new PhasedPlan(description, Collections.singletonList(new PlanPhase(description, plan)));
    }

    private List<String> orchestratorNames(DeltaSpecification spec) {
        DeployedApplication app = MultiDeltaSpecificationHelper.correctDeployedApplication(spec);
        List<String> names = app == null ? null : app.getOrchestrator();
        // A null list and an empty list both fall back to ["default"]. An undeploy reads the list
        // of the previous application.
        return names == null || names.isEmpty() ? Collections.singletonList(DEFAULT_ORCHESTRATOR) : names;
    }

    private Orchestration orchestrate(DeltaSpecification spec, List<String> names, int index) {
        // index walks names. With ["a","b"], a orchestrates the full spec, then every interleaved
        // leaf of that result is orchestrated again by b.
        Orchestrator orchestrator = orchestrators.get(names.get(index));
        if (orchestrator == null) {
            throw new PlannerException("Unknown orchestrator [" + names.get(index) + "]");
        }
        Orchestration orchestration = orchestrator.orchestrate(spec);
        return index + 1 < names.size() ? nest(orchestration, spec, names, index + 1) : orchestration;
    }

    private Orchestration nest(Orchestration orchestration, DeltaSpecification spec, List<String> names, int index) {
        // An interleaved leaf is orchestrated again by the next orchestrator, on a view of the
        // spec limited to that leaf's deltas.
        if (orchestration instanceof InterleavedOrchestration) {
            return orchestrate(withDeltas(spec, ((InterleavedOrchestration) orchestration).getDeltas()), names, index);
        }
        // Composite nodes are rebuilt with their pieces nested recursively and their description
        // kept. Any composite that is not parallel is rebuilt as serial.
        List<Orchestration> pieces = new ArrayList<>();
        for (Orchestration piece : ((CompositeOrchestration) orchestration).getPieces()) {
            pieces.add(nest(piece, spec, names, index));
        }
        return orchestration instanceof ParallelOrchestration
                ? new ParallelOrchestration(orchestration.getDescription(), pieces)
                : new com.torrotro.deployit.engine.spi.orchestration.SerialOrchestration(orchestration.getDescription(), pieces);
    }

    private Plan toPlan(Orchestration orchestration, DeltaSpecification spec, PlanCreationContext context) {
        // Leaves become step plans. Each composite maps piece by piece to a ParallelPlan, or to a
        // SerialPlan for any other composite, keeping order and description.
        if (orchestration instanceof InterleavedOrchestration) {
            return planSteps((InterleavedOrchestration) orchestration, spec, context);
        }
        List<Plan> subPlans = new ArrayList<>();
        for (Orchestration piece : ((CompositeOrchestration) orchestration).getPieces()) {
            subPlans.add(toPlan(piece, spec, context));
        }
        return orchestration instanceof ParallelOrchestration
                ? new ParallelPlan(orchestration.getDescription(), subPlans)
                : new SerialPlan(orchestration.getDescription(), subPlans);
    }

    private StepPlan planSteps(InterleavedOrchestration orchestration, DeltaSpecification spec, PlanCreationContext context) {
        StepPlan plan = new StepPlan(orchestration.getDescription(), orchestration.getDeltas());
        DefaultDeploymentPlanningContext ctx = new DefaultDeploymentPlanningContext(spec.getDeployedApplication(),
                spec.getPreviousDeployedApplication(), context.getRepository(), plan, spec.isRollback());
        // For each delta in turn, every enabled rule that accepts it fires, in registry order. The
        // planning info is set first, so the steps the rule adds are tagged with that delta and
        // that rule.
        for (Delta delta : orchestration.getDeltas()) {
            for (OldRule<Delta> rule : context.getRuleRegistry().getDeployedRules()) {
                if (rule.isEnabled() && rule.canFire(delta, ctx)) {
                    plan.setPlanningInfo(delta, rule.getName());
                    rule.fire(delta, ctx);
                }
            }
        }
        // Plan rules then see all deltas of the leaf at once. Their steps are tagged with the rule
        // but with no delta.
        Deltas deltas = new Deltas(orchestration.getDeltas());
        for (OldRule<Deltas> rule : context.getRuleRegistry().getPlanRules()) {
            if (rule.isEnabled() && rule.canFire(deltas, ctx)) {
                plan.setPlanningInfo(null, rule.getName());
                rule.fire(deltas, ctx);
            }
        }
        // Cleared, so steps added to the plan later carry no stale delta or rule.
        plan.setPlanningInfo(null, null);
        return plan;
    }

    /** Runs pre- or post-plan processors on the specification; the steps they return, in their order. */
    private static StepPlan processorSteps(String description, List<Method> processors, DeltaSpecification spec) {
        StepPlan plan = new StepPlan(description, spec.getDeltas());
        for (Method processor : processors) {
            Object result;
            try {
                // Non-static processors run on a new instance made through the no-argument
                // constructor, one per processor on each call.
                Object target = Modifier.isStatic(processor.getModifiers()) ? null : processor.getDeclaringClass().getDeclaredConstructor().newInstance();
                result = processor.invoke(target, spec);
            } catch (InvocationTargetException e) {
                // An exception thrown inside the processor is passed to ReflectionUtils, which
                // yields the exception thrown here. Other reflective failures become
                // PlannerException.
                throw ReflectionUtils.handleInvocationTargetException(e, "");
            } catch (ReflectiveOperationException e) {
                throw new PlannerException(e);
            }
            // Set after invoke, so the steps are tagged with the processor as
            // declaringClass.methodName.
            plan.setPlanningInfo(null, processor.getDeclaringClass().getName() + "." + processor.getName());
            // A List result gives one step per element, and any other result counts as a single
            // step. A null element or a null result adds nothing.
            for (Object step : result instanceof List ? (List<?>) result : Collections.singletonList(result)) {
                if (step != null) {
                    // Steps of the flow API are added as they are. Anything else must be a step of
                    // the older API and is wrapped.
                    plan.addStep(step instanceof com.torrotro.deployit.plugin.api.flow.Step ? (com.torrotro.deployit.plugin.api.flow.Step) step
                            : StepAdapter.wrapIfNeeded((com.torrotro.deployit.plugin.api.execution.Step<?>) step));
                }
            }
        }
        plan.setPlanningInfo(null, null);
        return plan;
    }

    private static DeltaSpecification withDeltas(final DeltaSpecification spec, final List<Delta> deltas) {
        // A view that changes only the deltas. The other answers are read from spec on each call.
        return new DeltaSpecification() {
            public Operation getOperation() { return spec.getOperation(); }
            public DeployedApplication getDeployedApplication() { return spec.getDeployedApplication(); }
            public DeployedApplication getPreviousDeployedApplication() { return spec.getPreviousDeployedApplication(); }
            public List<Delta> getDeltas() { return deltas; }
            public boolean isRollback() { return spec.isRollback(); }
        };
    }

    private static String describe(DeltaSpecification spec) {
        DeployedApplication app = MultiDeltaSpecificationHelper.correctDeployedApplication(spec);
        // DESTROY gives Undeploy, MODIFY gives Update, and any other operation gives Deploy. E.g.
        // a MODIFY of version 2.0 of app on env gives "Update app 2.0 on env"; with no application
        // it is just "Update".
        String verb = spec.getOperation() == Operation.DESTROY ? "Undeploy" : spec.getOperation() == Operation.MODIFY ? "Update" : "Deploy";
        return app == null ? verb : String.format("%s %s %s on %s", verb, app.getVersion().getApplication().getName(),
                app.getVersion().getVersion(), app.getEnvironment().getName());
    }

    public static class PlannerException extends RuntimeException {
        public PlannerException(Throwable cause) {
            super(cause);
        }

        public PlannerException(String message) {
            super(message);
        }
    }
}
