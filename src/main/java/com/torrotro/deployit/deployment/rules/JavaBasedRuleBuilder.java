/*
 * Finds annotated contributor methods through Scannit, checks their signatures with Preconditions
 * and sorts them so superclass methods come before subclass ones. findDeployedRules runs one pass
 * for each operation annotation and calls Type.valueOf on each method's declaring class.
 * findContributors checks methods annotated with Contributor. Any method that breaks the signature
 * rules raises IllegalArgumentException from checkArgument, which stops the pass.
 */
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
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

import nl.javadude.scannit.Scannit;

public class JavaBasedRuleBuilder {

    /**
     * Passes run in this order, so a bad signature under Create stops the Modify, Destroy and Noop
     * passes.
     */
    void findDeployedRules() {
        registerDeployedContributors(Create.class, Operation.CREATE);
        registerDeployedContributors(Modify.class, Operation.MODIFY);
        registerDeployedContributors(Destroy.class, Operation.DESTROY);
        registerDeployedContributors(Noop.class, Operation.NOOP);
    }

    void findContributors() {
        // The TreeSet treats methods that compare as 0 as duplicates: two same-named methods in
        // the same class, such as overloads, keep only one entry.
        Set<Method> contributors = new TreeSet<Method>(new HierarchyClassMethodNameComparator());
        contributors.addAll(checkContributors(Scannit.getInstance().getMethodsAnnotatedWith(Contributor.class)));
        for (Method contributor : contributors) {
        }
    }

    private void registerDeployedContributors(Class<? extends Annotation> annotation, Operation operation) {
        // Sorted and deduplicated by the same comparator as findContributors.
        Set<Method> typeContributors = new TreeSet<Method>(new HierarchyClassMethodNameComparator());
        typeContributors.addAll(checkDeployedContributors(Scannit.getInstance().getMethodsAnnotatedWith(annotation)));
        // Methods are visited superclass first, then by class name, then by method name.
        for (Method typeContributor : typeContributors) {
            Type.valueOf(typeContributor.getDeclaringClass());
        }
    }

    private Set<Method> checkDeployedContributors(Set<Method> deployedContributors) {
        for (Method c : deployedContributors) {
            // Non-void contributors are rejected.
            Preconditions.checkArgument(c.getReturnType().equals(void.class), "DeployedContributor %s should have void return type.", c);
            final Class<?>[] parameterTypes = c.getParameterTypes();
            // The count is checked before parameterTypes[0] is read, so a method with no
            // parameters fails with this message rather than ArrayIndexOutOfBoundsException.
            Preconditions.checkArgument(parameterTypes.length <= 2 && parameterTypes.length >= 1, "DeployedContributor %s should take 1 or 2 parameters.", c);
            // The check uses equals, so a parameter declared as a subtype or supertype of
            // DeploymentPlanningContext is rejected.
            Preconditions.checkArgument(parameterTypes[0].equals(DeploymentPlanningContext.class), "DeployedContributor %s should take %s as first parameter.", c, DeploymentPlanningContext.class);
            if (parameterTypes.length == 2) {
                // The optional second parameter must be exactly Delta.
                Preconditions.checkArgument(parameterTypes[1].equals(Delta.class), "DeployedContributor %s should take %s as second parameter.", c, Delta.class);
            }
        }
        return deployedContributors;
    }

    private Set<Method> checkContributors(Set<Method> contributors) {
        for (Method contributor : contributors) {
            Preconditions.checkArgument(contributor.getReturnType().equals(void.class), "Contributor %s should have void return type.", contributor);
            final Class<?>[] parameterTypes = contributor.getParameterTypes();
            // Exactly two parameters; the count is checked before indexing, as above.
            Preconditions.checkArgument(parameterTypes.length == 2, "Contributor %s should take 2 parameters.", contributor);
            // The order here is Deltas then context, the reverse of deployed contributors, where
            // the context comes first.
            Preconditions.checkArgument(parameterTypes[0].equals(Deltas.class), "Contributor %s should take %s as first parameter.", contributor, Deltas.class);
            Preconditions.checkArgument(parameterTypes[1].equals(DeploymentPlanningContext.class), "Contributor %s should take %s as second parameter.", contributor, DeploymentPlanningContext.class);
        }
        return contributors;
    }

    /**
     * Orders methods by class hierarchy, then by class name, then by method name.
     */
    public static class HierarchyClassMethodNameComparator implements Comparator<Method> {

        @Override
        public int compare(Method method, Method method1) {
            Class<?> class1 = method.getDeclaringClass();
            Class<?> class2 = method1.getDeclaringClass();
            // A superclass's method sorts before its subclass's method; e.g. Base.zeta comes
            // before Sub.alpha even though zeta > alpha by name.
            if (isSuperClass(class1, class2)) {
                return -1;
            }
            if (isSuperClass(class2, class1)) {
                return 1;
            }
            // Classes with no subclass relation are ordered by fully qualified name; within one
            // class, by method name.
            final String name1 = class1.getName();
            final String name2 = class2.getName();
            final int nameComparison = name1.compareTo(name2);
            if (nameComparison == 0) {
                return method.getName().compareTo(method1.getName());
            }
            return nameComparison;
        }

        boolean isSuperClass(Class<?> c1, Class<?> c2) {
            // isAssignableFrom is true for a class and itself, so the name test keeps a class from
            // counting as its own superclass.
            return c1.isAssignableFrom(c2) && !c1.getName().equals(c2.getName());
        }
    }
}
