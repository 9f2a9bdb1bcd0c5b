/*
 * Collects the rules a planning fires: deployed rules, run against each delta, and plan rules, run
 * against all deltas together, plus the pre- and post-plan processor methods. Callers can add
 * rules one at a time through the chaining register methods, or fromJavaRules builds a whole
 * registry from scanned annotated methods, checking each signature and wrapping it in an invoker
 * rule. Each list keeps the order in which rules were added. The getters return read-only views of
 * the live lists rather than copies.
 */
package com.torrotro.deployit.deployment.rules;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.plugin.api.deployment.planning.Contributor;
import com.torrotro.deployit.plugin.api.deployment.planning.Create;
import com.torrotro.deployit.plugin.api.deployment.planning.DeploymentPlanningContext;
import com.torrotro.deployit.plugin.api.deployment.planning.Destroy;
import com.torrotro.deployit.plugin.api.deployment.planning.Modify;
import com.torrotro.deployit.plugin.api.deployment.planning.Noop;
import com.torrotro.deployit.plugin.api.deployment.planning.PostPlanProcessor;
import com.torrotro.deployit.plugin.api.deployment.planning.PrePlanProcessor;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.Deltas;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.reflect.Type;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import nl.javadude.scannit.Scannit;

/**
 * The rules planning fires: per delta the deployed rules, then over all deltas planned together the plan
 * rules. The Java rules plugins declare are read from their annotated methods: {@code @Create},
 * {@code @Modify}, {@code @Destroy} and {@code @Noop} on deployed classes, {@code @Contributor} elsewhere,
 * in the order of class hierarchy and name; and the {@code @PrePlanProcessor}/{@code @PostPlanProcessor} methods
 * (taking the delta specification, returning a step, a list of steps or null) by their order, class and name.
 */
public class RuleRegistry {
    /**
     * Ranks processors by their annotation's order value, then by the declaring class's simple
     * name, then by method name. For example, order 1 in class B comes before order 2 in class A,
     * and at equal order A.x comes before B.y. A method carrying PrePlanProcessor is ranked by
     * that order value even if it also carries PostPlanProcessor.
     */
    private static final Comparator<Method> PROCESSOR_ORDER = Comparator
            .comparingInt((Method m) -> m.isAnnotationPresent(PrePlanProcessor.class) ? m.getAnnotation(PrePlanProcessor.class).order() : m.getAnnotation(PostPlanProcessor.class).order())
            .thenComparing(m -> m.getDeclaringClass().getSimpleName())
            .thenComparing(Method::getName);

    /**
     * Kept in registration order, which fromJavaRules sets by operation and then by hierarchy and
     * name.
     */
    private final List<OldRule<Delta>> deployedRules = new ArrayList<>();
    private final List<OldRule<Deltas>> planRules = new ArrayList<>();
    /**
     * Raw methods, not wrapped rules; processors() has already checked their signatures and sorted
     * them.
     */
    private final List<Method> preProcessors = new ArrayList<>();
    private final List<Method> postProcessors = new ArrayList<>();

    /**
     * Returns this registry so registrations can be chained.
     */
    public RuleRegistry register(OldRule<Delta> deployedRule) {
        deployedRules.add(deployedRule);
        return this;
    }

    public RuleRegistry registerPlanRule(OldRule<Deltas> planRule) {
        planRules.add(planRule);
        return this;
    }

    /**
     * A read-only view: rules registered later still show up in it, but callers cannot add through
     * it.
     */
    public List<OldRule<Delta>> getDeployedRules() {
        return Collections.unmodifiableList(deployedRules);
    }

    public List<OldRule<Deltas>> getPlanRules() {
        return Collections.unmodifiableList(planRules);
    }

    public List<Method> getPreProcessors() {
        return Collections.unmodifiableList(preProcessors);
    }

    public List<Method> getPostProcessors() {
        return Collections.unmodifiableList(postProcessors);
    }

    /** The Java rules declared by the classes Scannit has scanned. */
    public static RuleRegistry fromJavaRules(Scannit scannit) {
        RuleRegistry registry = new RuleRegistry();
        // Deployed rules end up grouped by operation, Create first and Noop last, with each group
        // in hierarchy-and-name order.
        registerDeployed(registry, scannit, Create.class, Operation.CREATE);
        registerDeployed(registry, scannit, Modify.class, Operation.MODIFY);
        registerDeployed(registry, scannit, Destroy.class, Operation.DESTROY);
        registerDeployed(registry, scannit, Noop.class, Operation.NOOP);
        for (Method contributor : ordered(scannit.getMethodsAnnotatedWith(Contributor.class))) {
            Class<?>[] params = contributor.getParameterTypes();
            // A contributor must be void and take exactly Deltas, then DeploymentPlanningContext;
            // one wrong signature throws IllegalArgumentException, and no registry is returned.
            Preconditions.checkArgument(contributor.getReturnType().equals(void.class) && params.length == 2
                    && params[0].equals(Deltas.class) && params[1].equals(DeploymentPlanningContext.class),
                    "Contributor %s should be void and take %s and %s", contributor, Deltas.class, DeploymentPlanningContext.class);
            registry.registerPlanRule(new ContributorInvokerRule(contributor));
        }
        registry.preProcessors.addAll(processors(scannit, PrePlanProcessor.class));
        registry.postProcessors.addAll(processors(scannit, PostPlanProcessor.class));
        return registry;
    }

    private static void registerDeployed(RuleRegistry registry, Scannit scannit, Class<? extends Annotation> annotation, Operation operation) {
        for (Method m : ordered(scannit.getMethodsAnnotatedWith(annotation))) {
            Class<?>[] params = m.getParameterTypes();
            // Accepts void methods that take DeploymentPlanningContext alone or followed by Delta;
            // the rule's type is taken from the declaring class.
            Preconditions.checkArgument(m.getReturnType().equals(void.class) && params.length >= 1 && params.length <= 2
                    && params[0].equals(DeploymentPlanningContext.class) && (params.length == 1 || params[1].equals(Delta.class)),
                    "DeployedContributor %s should be void and take %s and optionally %s", m, DeploymentPlanningContext.class, Delta.class);
            registry.register(new DeployedInvokerRule(Type.valueOf(m.getDeclaringClass()), m, operation));
        }
    }

    private static List<Method> processors(Scannit scannit, Class<? extends Annotation> annotation) {
        List<Method> methods = new ArrayList<>(scannit.getMethodsAnnotatedWith(annotation));
        for (Method m : methods) {
            // Each processor must take one DeltaSpecification and return either kind of Step or
            // List; the List check is exact, so a method declared to return ArrayList fails here.
            Preconditions.checkArgument(m.getParameterTypes().length == 1 && m.getParameterTypes()[0].equals(DeltaSpecification.class)
                    && (List.class.equals(m.getReturnType()) || com.torrotro.deployit.plugin.api.flow.Step.class.isAssignableFrom(m.getReturnType())
                    || com.torrotro.deployit.plugin.api.execution.Step.class.isAssignableFrom(m.getReturnType())),
                    "Pre/Post processor %s should take %s and return a Step or List<Step>", m, DeltaSpecification.class);
        }
        methods.sort(PROCESSOR_ORDER);
        return methods;
    }

    /**
     * Because the methods go into a TreeSet, two methods the comparator ranks as equal are kept as
     * one.
     */
    private static Set<Method> ordered(Set<Method> methods) {
        Set<Method> sorted = new TreeSet<>(new JavaBasedRuleBuilder.HierarchyClassMethodNameComparator());
        sorted.addAll(methods);
        return sorted;
    }
}
