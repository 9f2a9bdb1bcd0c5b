/*
 * Builds a DeploymentPlanner from methods found by annotation scanning through ReflectionsHolder.
 * Methods marked Create, Modify, Destroy or Noop are validated and filed per operation, and
 * Contributor methods are validated into one sorted set. Pre- and post-plan processors are
 * validated and sorted by their order value. All of them go to the planner builder together with
 * the given repository. A method with a wrong signature stops construction with an
 * IllegalArgumentException from Preconditions.
 */
package com.torrotro.deployit.deployment.planner;

import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.torrotro.deployit.plugin.api.deployment.planning.Contributor;
import com.torrotro.deployit.plugin.api.deployment.planning.Create;
import com.torrotro.deployit.plugin.api.deployment.planning.DeploymentPlanningContext;
import com.torrotro.deployit.plugin.api.deployment.planning.Destroy;
import com.torrotro.deployit.plugin.api.deployment.planning.Modify;
import com.torrotro.deployit.plugin.api.deployment.planning.Noop;
import com.torrotro.deployit.plugin.api.deployment.planning.PostPlanProcessor;
import com.torrotro.deployit.plugin.api.deployment.planning.PrePlanProcessor;
import com.torrotro.deployit.plugin.api.deployment.planning.ReadOnlyRepository;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.deployment.specification.Deltas;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.execution.Step;
import com.torrotro.deployit.plugin.api.reflect.ReflectionsHolder;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DeploymentPlannerFactory {

    /**
     * Scanning and validation happen on every call rather than once per factory.
     */
    public DeploymentPlanner planner(ReadOnlyRepository repository) {
        ListMultimap<Operation, Method> deployedContributors = registerDeployedContributors();
        Set<Method> contributors = registerContributors();
        // Processors are checked before sorting, so the comparator below only sees methods with
        // the expected signature.
        List<Method> preProcessors = orderProcessors(checkProcessors(ReflectionsHolder.getMethodsAnnotatedWith(PrePlanProcessor.class)));
        List<Method> postProcessors = orderProcessors(checkProcessors(ReflectionsHolder.getMethodsAnnotatedWith(PostPlanProcessor.class)));

        return new DeploymentPlanner.DeploymentPlannerBuilder()
                .preProcessors(preProcessors)
                .postProcessors(postProcessors)
                .typeContributors(deployedContributors)
                .contributors(contributors)
                .repository(repository)
                .build();
    }

    /**
     * Sorting makes the run order independent of the input set's iteration order.
     */
    private List<Method> orderProcessors(Set<Method> methods) {
        ArrayList<Method> list = Lists.newArrayList(methods);
        Collections.sort(list, PROCESSOR_COMPARATOR);
        return list;
    }

    // Orders processors by their order value, then by declaring class simple name, then by method name
    public static final Comparator<Method> PROCESSOR_COMPARATOR = new Comparator<Method>() {
        @SuppressWarnings("unchecked")
        @Override
        public int compare(Method m1, Method m2) {
            String c1 = m1.getDeclaringClass().getSimpleName();
            String c2 = m2.getDeclaringClass().getSimpleName();
            int o1, o2;
            // The annotation type is chosen from m1 alone, so both methods must carry the same
            // processor annotation; orderProcessors only ever sorts one kind at a time. For
            // example, orders 5 and 10 put the order-5 method first. Equal orders fall back to
            // simple class names, such as "Alpha" before "Beta", and then to method names.
            if (m1.isAnnotationPresent(PrePlanProcessor.class)) {
                o1 = m1.getAnnotation(PrePlanProcessor.class).order();
                o2 = m2.getAnnotation(PrePlanProcessor.class).order();
            } else {
                o1 = m1.getAnnotation(PostPlanProcessor.class).order();
                o2 = m2.getAnnotation(PostPlanProcessor.class).order();
            }
            if (o1 != o2) return Integer.valueOf(o1).compareTo(o2);
            // Simple names are compared here, so classes with the same simple name in different
            // packages tie and are told apart only by method name.
            if (!c1.equals(c2)) return c1.compareTo(c2);
            return m1.getName().compareTo(m2.getName());
        }
    };

    /**
     * Each operation maps to its own list; an operation with no annotated methods has an empty
     * list in the multimap.
     */
    private ListMultimap<Operation, Method> registerDeployedContributors() {
        ListMultimap<Operation, Method> deployedContributorMap = ArrayListMultimap.create();
        registerDeployedContributors(Create.class, Operation.CREATE, deployedContributorMap);
        registerDeployedContributors(Modify.class, Operation.MODIFY, deployedContributorMap);
        registerDeployedContributors(Destroy.class, Operation.DESTROY, deployedContributorMap);
        registerDeployedContributors(Noop.class, Operation.NOOP, deployedContributorMap);
        return deployedContributorMap;
    }

    private void registerDeployedContributors(Class<? extends Annotation> annotation, Operation operation,
                                              ListMultimap<Operation, Method> deployedContributorMap) {
        // The TreeSet orders the methods with the hierarchy comparator, so they are put into the
        // operation's list superclass-first.
        Set<Method> typeContributors = new TreeSet<Method>(new HierarchyClassMethodNameComparator());
        typeContributors.addAll(checkDeployedContributors(ReflectionsHolder.getMethodsAnnotatedWith(annotation)));
        for (Method typeContributor : typeContributors) {
            deployedContributorMap.put(operation, typeContributor);
        }
    }

    private Set<Method> registerContributors() {
        Set<Method> contributors = new TreeSet<Method>(new HierarchyClassMethodNameComparator());
        // Contributors are validated before being added, so the sorted set only holds methods with
        // the expected signature.
        contributors.addAll(checkContributors(ReflectionsHolder.getMethodsAnnotatedWith(Contributor.class)));
        return contributors;
    }

    private Set<Method> checkDeployedContributors(Set<Method> deployedContributors) {
        for (Method c : deployedContributors) {
            Preconditions.checkArgument(c.getReturnType().equals(Void.TYPE), "DeployedContributor %s should have void return type.", c);
            Class<?>[] parameterTypes = c.getParameterTypes();
            // The length is checked before parameterTypes[0] is read, so a method with no
            // parameters fails with this message instead of an array index error.
            Preconditions.checkArgument(parameterTypes.length <= 2 && parameterTypes.length >= 1, "DeployedContributor %s should take 1 or 2 parameters.", c);
            // The accepted shapes are (DeploymentPlanningContext) and (DeploymentPlanningContext,
            // Delta), both returning void. The types must match exactly, so a parameter declared
            // as a supertype or subtype of them is rejected.
            Preconditions.checkArgument(parameterTypes[0].equals(DeploymentPlanningContext.class), "DeployedContributor %s should take %s as first parameter.", c, DeploymentPlanningContext.class);

            if (parameterTypes.length == 2) {
                Preconditions.checkArgument(parameterTypes[1].equals(Delta.class), "DeployedContributor %s should take %s as second parameter.", c, Delta.class);
            }
        }
        return deployedContributors;
    }

    private Set<Method> checkContributors(Set<Method> contributors) {
        for (Method contributor : contributors) {
            Preconditions.checkArgument(contributor.getReturnType().equals(Void.TYPE), "Contributor %s should have void return type.", contributor);
            Class<?>[] parameterTypes = contributor.getParameterTypes();
            // Contributors take their arguments in the opposite order to deployed contributors:
            // Deltas first, then the planning context.
            Preconditions.checkArgument(parameterTypes.length == 2, "Contributor %s should take 2 parameters.", contributor);
            Preconditions.checkArgument(parameterTypes[0].equals(Deltas.class), "Contributor %s should take %s as first parameter.", contributor, Deltas.class);
            Preconditions.checkArgument(parameterTypes[1].equals(DeploymentPlanningContext.class), "Contributor %s should take %s as second parameter.", contributor, DeploymentPlanningContext.class);
        }
        return contributors;
    }

    private Set<Method> checkProcessors(Set<Method> processors) {
        for (Method processor : processors) {
            // getReturnType gives the erased class, so any List return type passes whatever its
            // element type.
            Preconditions.checkArgument(processor.getReturnType().equals(Step.class) || processor.getReturnType().equals(List.class), "Pre/Post processor %s should have a Step or List<Step> return type.", processor);
            Class<?>[] parameterTypes = processor.getParameterTypes();
            Preconditions.checkArgument(parameterTypes.length == 1, "Processor %s should take 1 parameter.", processor);
            Preconditions.checkArgument(parameterTypes[0].equals(DeltaSpecification.class), "Processor %s should take %s as first parameter.", processor, DeltaSpecification.class);
        }
        return processors;
    }

    // Superclass methods sort before subclass methods; otherwise by class name, then method name
    public static class HierarchyClassMethodNameComparator implements Comparator<Method> {
        @Override
        public int compare(Method method, Method method1) {
            Class<?> class1 = method.getDeclaringClass();
            Class<?> class2 = method1.getDeclaringClass();

            // For example, with Derived extending Base, a Base method sorts before a Derived
            // method. For unrelated classes, "com.a.X" sorts before "com.b.Y" by fully qualified
            // name, and methods of one class sort by method name.
            if (isSuperClass(class1, class2)) {
                return -1;
            } else if (isSuperClass(class2, class1)) {
                return 1;
            } else {
                String name1 = class1.getName();
                String name2 = class2.getName();
                int nameComparison = name1.compareTo(name2);
                if (nameComparison == 0) {
                    return method.getName().compareTo(method1.getName());
                } else return nameComparison;
            }
        }

        /**
         * True only when c1 is a proper supertype of c2, whether a superclass or an implemented
         * interface; the name check keeps a class from counting as its own superclass.
         */
        boolean isSuperClass(Class<?> c1, Class<?> c2) {
            return c1.isAssignableFrom(c2) && !c1.getName().equals(c2.getName());
        }

    }

}
