/*
 * Builds a DeploymentPlanner from methods that Scannit finds by annotation. Methods annotated with
 * Create, Modify, Destroy or Noop are grouped into a multimap keyed by Operation. Contributor
 * methods go into a set, and pre- and post-plan processors into sorted lists. Each group's
 * signatures are checked with Preconditions before use, so one bad method makes planner() throw
 * IllegalArgumentException and no planner is built. Contributor sets are ordered by
 * HierarchyClassMethodNameComparator, and processor lists by PROCESSOR_COMPARATOR.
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
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.deployment.specification.Deltas;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.execution.Step;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import nl.javadude.scannit.Scannit;

public class DeploymentPlannerFactory {

    /**
     * Sorts by the annotation's order value, then by the declaring class's simple name, then by
     * method name. The annotation kind is decided by m1 alone, and m2 is read with the same kind;
     * planner() only sorts lists drawn from a single annotation. Example: orders 10 and 20 put 10
     * first. With equal orders, classes "Alpha" and "Beta" put Alpha first.
     */
    public static final Comparator<Method> PROCESSOR_COMPARATOR = new Comparator<Method>() {
        @Override
        public int compare(Method m1, Method m2) {

            String c1 = m1.getDeclaringClass().getSimpleName();
            String c2 = m2.getDeclaringClass().getSimpleName();

            // First order processors by their order number.
            int o1, o2;

            if (m1.isAnnotationPresent(PrePlanProcessor.class)) {
                o1 = m1.getAnnotation(PrePlanProcessor.class).order();
                o2 = m2.getAnnotation(PrePlanProcessor.class).order();
            } else {
                o1 = m1.getAnnotation(PostPlanProcessor.class).order();
                o2 = m2.getAnnotation(PostPlanProcessor.class).order();
            }

            if (o1 != o2) {
                // This is a numeric comparison, so the lowest order value runs first.
                return Integer.valueOf(o1).compareTo(o2);
            } else if (!c1.equals(c2)) {
                return c1.compareTo(c2);
            }

            // Simple names can tie across packages, so the method name decides next. Methods with
            // the same name still compare equal, and the stable Collections.sort keeps them in the
            // order the source set gave.
            return m1.getName().compareTo(m2.getName());
        }
    };

    public DeploymentPlanner planner() {
        ListMultimap<Operation, Method> deployedContributors = registerDeployedContributors();
        Set<Method> contributors = registerContributors();
        Scannit instance = Scannit.getInstance();
        // Signatures are checked before sorting. The comparator reads annotations that are present
        // on every scanned method.
        List<Method> preProcessors = orderProcessors(checkProcessors(instance.getMethodsAnnotatedWith(PrePlanProcessor.class)));
        List<Method> postProcessors = orderProcessors(checkProcessors(instance.getMethodsAnnotatedWith(PostPlanProcessor.class)));
        return new DeploymentPlanner.DeploymentPlannerBuilder()
                .preProcessors(preProcessors)
                .postProcessors(postProcessors)
                .typeContributors(deployedContributors)
                .contributors(contributors).build();
    }

    /**
     * The scanned set has no usable order, so it is copied into a list that can be sorted.
     */
    private List<Method> orderProcessors(final Set<Method> methods) {
        ArrayList<Method> list = Lists.newArrayList(methods);
        Collections.sort(list, PROCESSOR_COMPARATOR);
        return list;
    }

    /**
     * Methods are added under CREATE, MODIFY, DESTROY and NOOP in that order. Within each key they
     * follow the comparator order set by the TreeSet below.
     */
    private ListMultimap<Operation, Method> registerDeployedContributors() {
        ListMultimap<Operation, Method> deployedContributorMap = ArrayListMultimap.create();

        registerDeployedContributors(Create.class, Operation.CREATE, deployedContributorMap);
        registerDeployedContributors(Modify.class, Operation.MODIFY, deployedContributorMap);
        registerDeployedContributors(Destroy.class, Operation.DESTROY, deployedContributorMap);
        registerDeployedContributors(Noop.class, Operation.NOOP, deployedContributorMap);

        return deployedContributorMap;
    }

    private void registerDeployedContributors(Class<? extends Annotation> annotation, Operation operation, ListMultimap<Operation, Method> deployedContributorMap) {
        // The TreeSet treats methods that compare as 0 as duplicates. Two methods with the same
        // name in the same class keep only one entry, even though both passed validation.
        Set<Method> typeContributors = new TreeSet<Method>(new HierarchyClassMethodNameComparator());
        typeContributors.addAll(checkDeployedContributors(Scannit.getInstance().getMethodsAnnotatedWith(annotation)));
        for (Method typeContributor : typeContributors) {
            deployedContributorMap.put(operation, typeContributor);
        }
    }

    private Set<Method> registerContributors() {
        Set<Method> contributors = new TreeSet<Method>(new HierarchyClassMethodNameComparator());
        contributors.addAll(checkContributors(Scannit.getInstance().getMethodsAnnotatedWith(Contributor.class)));
        return contributors;
    }


    /**
     * Requires a void return and one or two parameters: exactly DeploymentPlanningContext, then
     * optionally exactly Delta. equals() is used, so subtypes are rejected. A method with zero
     * parameters fails the length check before parameterTypes[0] is read.
     */
    private Set<Method> checkDeployedContributors(Set<Method> deployedContributors) {
        for (Method c : deployedContributors) {
            Preconditions.checkArgument(c.getReturnType().equals(void.class), "DeployedContributor %s should have void return type.", c);
            Class<?>[] parameterTypes = c.getParameterTypes();
            Preconditions.checkArgument(parameterTypes.length <= 2 && parameterTypes.length >= 1, "DeployedContributor %s should take 1 or 2 parameters.", c);
            Preconditions.checkArgument(parameterTypes[0].equals(DeploymentPlanningContext.class), "DeployedContributor %s should take %s as first parameter.", c, DeploymentPlanningContext.class);
            if(parameterTypes.length==2) {
                Preconditions.checkArgument(parameterTypes[1].equals(Delta.class), "DeployedContributor %s should take %s as second parameter.", c, Delta.class);
            }
        }
        return deployedContributors;
    }

    /**
     * Requires a void return and exactly (Deltas, DeploymentPlanningContext). This is the reverse
     * of the parameter order used for deployed contributors.
     */
    private Set<Method> checkContributors(Set<Method> contributors) {
        for (Method contributor : contributors) {
            Preconditions.checkArgument(contributor.getReturnType().equals(void.class), "Contributor %s should have void return type.", contributor);
            Class<?>[] parameterTypes = contributor.getParameterTypes();
            Preconditions.checkArgument(parameterTypes.length == 2, "Contributor %s should take 2 parameters.", contributor);
            Preconditions.checkArgument(parameterTypes[0].equals(Deltas.class), "Contributor %s should take %s as first parameter.", contributor, Deltas.class);
            Preconditions.checkArgument(parameterTypes[1].equals(DeploymentPlanningContext.class), "Contributor %s should take %s as second parameter.", contributor, DeploymentPlanningContext.class);
        }
        return contributors;
    }

    /**
     * The return type must be one of the two Step types or raw List. The List's element type
     * cannot be checked because getReturnType is erased. The single parameter must be exactly
     * DeltaSpecification.
     */
    private Set<Method> checkProcessors(Set<Method> processors) {
        for (Method processor : processors) {
            Class<?> returnType = processor.getReturnType();
            Preconditions.checkArgument(
                    returnType.equals(Step.class) ||
                    returnType.equals(com.torrotro.deployit.plugin.api.flow.Step.class) ||
                    returnType.equals(List.class),
                    "Pre/Post processor %s should have a Step or List<Step> return type.", processor);
            Class<?>[] parameterTypes = processor.getParameterTypes();
            Preconditions.checkArgument(parameterTypes.length == 1, "Processor %s should take 1 parameter.", processor);
            Preconditions.checkArgument(parameterTypes[0].equals(DeltaSpecification.class), "Processor %s should take %s as first parameter.", processor, DeltaSpecification.class);
        }
        return processors;
    }

    /**
     * Puts methods of a supertype before those of its subtypes. Unrelated classes are ordered by
     * fully qualified name, and methods of the same class by method name. Example: Base.b and
     * Sub.a, where Sub extends Base, puts Base.b first. For unrelated classes, "a.Z" comes before
     * "b.A".
     */
    public static class HierarchyClassMethodNameComparator implements Comparator<Method> {
        @Override
        public int compare(final Method method, final Method method1) {
            Class<?> class1 = method.getDeclaringClass();
            Class<?> class2 = method1.getDeclaringClass();
            if (isSuperClass(class1, class2)) {
                return -1;
            }
            if (isSuperClass(class2, class1)) {
                return 1;
            }

            String name1 = class1.getName();
            String name2 = class2.getName();
            int nameComparison = name1.compareTo(name2);
            if (nameComparison == 0) {
                // on the same class. Use method name to order
                return method.getName().compareTo(method1.getName());
            }
            return nameComparison;
        }

        boolean isSuperClass(Class<?> c1, Class<?> c2) {
            // isAssignableFrom is also true for a class against itself, so the name check stops a
            // class from counting as its own superclass. Interfaces count as supertypes of the
            // classes that implement them.
            return c1.isAssignableFrom(c2) && !c1.getName().equals(c2.getName());
        }

    }

}
