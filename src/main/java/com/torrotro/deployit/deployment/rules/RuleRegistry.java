package com.torrotro.deployit.deployment.rules;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.plugin.api.deployment.planning.Contributor;
import com.torrotro.deployit.plugin.api.deployment.planning.Create;
import com.torrotro.deployit.plugin.api.deployment.planning.DeploymentPlanningContext;
import com.torrotro.deployit.plugin.api.deployment.planning.Destroy;
import com.torrotro.deployit.plugin.api.deployment.planning.Modify;
import com.torrotro.deployit.plugin.api.deployment.planning.Noop;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.Deltas;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.reflect.Type;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import nl.javadude.scannit.Scannit;

/**
 * The rules planning fires: per delta the deployed rules, then over all deltas planned together the plan
 * rules. The Java rules plugins declare are read from their annotated methods: {@code @Create},
 * {@code @Modify}, {@code @Destroy} and {@code @Noop} on deployed classes, {@code @Contributor} elsewhere,
 * in the order of class hierarchy and name.
 */
public class RuleRegistry {
    private final List<OldRule<Delta>> deployedRules = new ArrayList<>();
    private final List<OldRule<Deltas>> planRules = new ArrayList<>();

    public RuleRegistry register(OldRule<Delta> deployedRule) {
        deployedRules.add(deployedRule);
        return this;
    }

    public RuleRegistry registerPlanRule(OldRule<Deltas> planRule) {
        planRules.add(planRule);
        return this;
    }

    public List<OldRule<Delta>> getDeployedRules() {
        return Collections.unmodifiableList(deployedRules);
    }

    public List<OldRule<Deltas>> getPlanRules() {
        return Collections.unmodifiableList(planRules);
    }

    /** The Java rules declared by the classes Scannit has scanned. */
    public static RuleRegistry fromJavaRules(Scannit scannit) {
        RuleRegistry registry = new RuleRegistry();
        registerDeployed(registry, scannit, Create.class, Operation.CREATE);
        registerDeployed(registry, scannit, Modify.class, Operation.MODIFY);
        registerDeployed(registry, scannit, Destroy.class, Operation.DESTROY);
        registerDeployed(registry, scannit, Noop.class, Operation.NOOP);
        for (Method contributor : ordered(scannit.getMethodsAnnotatedWith(Contributor.class))) {
            Class<?>[] params = contributor.getParameterTypes();
            Preconditions.checkArgument(contributor.getReturnType().equals(void.class) && params.length == 2
                    && params[0].equals(Deltas.class) && params[1].equals(DeploymentPlanningContext.class),
                    "Contributor %s should be void and take %s and %s", contributor, Deltas.class, DeploymentPlanningContext.class);
            registry.registerPlanRule(new ContributorInvokerRule(contributor));
        }
        return registry;
    }

    private static void registerDeployed(RuleRegistry registry, Scannit scannit, Class<? extends Annotation> annotation, Operation operation) {
        for (Method m : ordered(scannit.getMethodsAnnotatedWith(annotation))) {
            Class<?>[] params = m.getParameterTypes();
            Preconditions.checkArgument(m.getReturnType().equals(void.class) && params.length >= 1 && params.length <= 2
                    && params[0].equals(DeploymentPlanningContext.class) && (params.length == 1 || params[1].equals(Delta.class)),
                    "DeployedContributor %s should be void and take %s and optionally %s", m, DeploymentPlanningContext.class, Delta.class);
            registry.register(new DeployedInvokerRule(Type.valueOf(m.getDeclaringClass()), m, operation));
        }
    }

    private static Set<Method> ordered(Set<Method> methods) {
        Set<Method> sorted = new TreeSet<>(new JavaBasedRuleBuilder.HierarchyClassMethodNameComparator());
        sorted.addAll(methods);
        return sorted;
    }
}
