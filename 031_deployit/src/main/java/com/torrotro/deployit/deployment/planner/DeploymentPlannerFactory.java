/*
 * Builds a DeploymentPlanner from plugin methods found by Scannit annotation scans. Methods marked
 * Create, Modify, Destroy or Noop become type contributors keyed by operation, Contributor methods
 * become general contributors, and PrePlanProcessor and PostPlanProcessor methods become sorted
 * processor lists. Every group is checked by reflection on its return and parameter types before
 * use, so one malformed method makes planner throw IllegalArgumentException. The two comparators
 * give a fixed order that does not depend on the order the scan returns methods in.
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
	 * Sorts by the processor annotation's order value, then by the declaring class's simple name,
	 * then by method name. For example, orders 10 and 20 put 10 first; two methods with order 10
	 * in classes Alpha and Beta put Alpha first. The annotation type is chosen by testing method1
	 * only, so both methods must carry that annotation. Each set passed to orderProcessors comes
	 * from a single annotation scan.
	 */
	public static final Comparator<Method> PROCESSOR_COMPARATOR = new Comparator<Method>() {
		@Override
		public int compare(Method method1, Method method2) {
			String c1 = method1.getDeclaringClass().getSimpleName();
			String c2 = method2.getDeclaringClass().getSimpleName();

			int o1;
			int o2;
			if (method1.isAnnotationPresent(PrePlanProcessor.class)) {
				o1 = method1.getAnnotation(PrePlanProcessor.class).order();
				o2 = method2.getAnnotation(PrePlanProcessor.class).order();
			} else {
				o1 = method1.getAnnotation(PostPlanProcessor.class).order();
				o2 = method2.getAnnotation(PostPlanProcessor.class).order();
			}

			if (o1 != o2) {
				return Integer.valueOf(o1).compareTo(o2);
			} else if (!c1.equals(c2)) {
				// Classes with the same simple name in different packages fall through to the
				// method-name test. If the method names also match, the result is 0, and the
				// stable Collections.sort keeps their incoming order.
				return c1.compareTo(c2);
			} else {
				return method1.getName().compareTo(method2.getName());
			}
		}
	};

	/**
	 * Scans run again on every call; nothing is cached between planners.
	 */
	public DeploymentPlanner planner(ReadOnlyRepository repository) {
		ListMultimap<Operation, Method> deployedContributors = registerDeployedContributors();
		Set<Method> contributors = registerContributors();


		Scannit instance = Scannit.getInstance();
		Set<Method> preProcessors = instance.getMethodsAnnotatedWith(PrePlanProcessor.class);
		preProcessors = checkProcessors(preProcessors);
		Set<Method> postProcessors = instance.getMethodsAnnotatedWith(PostPlanProcessor.class);
		postProcessors = checkProcessors(postProcessors);

		return new DeploymentPlanner.DeploymentPlannerBuilder()
				.preProcessors(orderProcessors(preProcessors))
				.postProcessors(orderProcessors(postProcessors))
				.typeContributors(deployedContributors)
				.contributors(contributors)
				.repository(repository)
				.build();
	}

	/**
	 * Processors run in list order, so the unordered scan result is copied to a list and sorted
	 * with PROCESSOR_COMPARATOR.
	 */
	private List<Method> orderProcessors(Set<Method> methods) {
		ArrayList<Method> list = Lists.newArrayList(methods);
		Collections.sort(list, PROCESSOR_COMPARATOR);
		return list;
	}

	private ListMultimap<Operation, Method> registerDeployedContributors() {
		ListMultimap<Operation, Method> deployedContributorMap = ArrayListMultimap.create();
		registerDeployedContributors(Create.class, Operation.CREATE, deployedContributorMap);
		registerDeployedContributors(Modify.class, Operation.MODIFY, deployedContributorMap);
		registerDeployedContributors(Destroy.class, Operation.DESTROY, deployedContributorMap);
		registerDeployedContributors(Noop.class, Operation.NOOP, deployedContributorMap);
		return deployedContributorMap;
	}

	private void registerDeployedContributors(Class<? extends Annotation> annotation, Operation operation, ListMultimap<Operation, Method> deployedContributorMap) {
		// The TreeSet orders superclass methods before subclass methods. It also drops any method
		// that compares equal to one already held: same declaring class name and same method name,
		// as with overloads, so only one of them survives.
		Set<Method> typeContributors = new TreeSet<Method>(new HierarchyClassMethodNameComparator());
		typeContributors.addAll(checkDeployedContributors(Scannit.getInstance().getMethodsAnnotatedWith(annotation)));
		for (Method typeContributor : typeContributors) {
			// ArrayListMultimap keeps insertion order per key, so each operation's list keeps the
			// TreeSet's hierarchy order.
			deployedContributorMap.put(operation, typeContributor);
		}
	}

	private Set<Method> registerContributors() {
		Set<Method> contributors = new TreeSet<Method>(new HierarchyClassMethodNameComparator());
		contributors.addAll(checkContributors(Scannit.getInstance()
				.getMethodsAnnotatedWith(Contributor.class)));
		return contributors;
	}

	private Set<Method> checkDeployedContributors(Set<Method> deployedContributors) {
		for (Method c : deployedContributors) {
			// Accepted shape: void return with (DeploymentPlanningContext) or
			// (DeploymentPlanningContext, Delta), and types must match exactly, so subtypes are
			// rejected. The length check comes before parameterTypes[0] is read, so a method with
			// no parameters fails with IllegalArgumentException rather than an index error.
			Preconditions.checkArgument(c.getReturnType().equals(void.class),
					"DeployedContributor %s should have void return type.", c);
			Class<?>[] parameterTypes = c.getParameterTypes();
			Preconditions.checkArgument(parameterTypes.length <= 2 && parameterTypes.length >= 1,
					"DeployedContributor %s should take 1 or 2 parameters.", c);
			Preconditions.checkArgument(parameterTypes[0].equals(DeploymentPlanningContext.class),
					"DeployedContributor %s should take %s as first parameter.", c, DeploymentPlanningContext.class);
			if (parameterTypes.length == 2) {
				Preconditions.checkArgument(parameterTypes[1].equals(Delta.class),
						"DeployedContributor %s should take %s as second parameter.", c, Delta.class);
			}
		}
		return deployedContributors;
	}

	private Set<Method> checkContributors(Set<Method> contributors) {
		for (Method contributor : contributors) {
			// Accepted shape: void return with exactly (Deltas, DeploymentPlanningContext), both
			// exact type matches.
			Preconditions.checkArgument(contributor.getReturnType().equals(void.class),
					"Contributor %s should have void return type.", contributor);
			Class<?>[] parameterTypes = contributor.getParameterTypes();
			Preconditions.checkArgument(parameterTypes.length == 2,
					"Contributor %s should take 2 parameters.", contributor);
			Preconditions.checkArgument(parameterTypes[0].equals(Deltas.class),
					"Contributor %s should take %s as first parameter.", contributor, Deltas.class);
			Preconditions.checkArgument(parameterTypes[1].equals(DeploymentPlanningContext.class),
					"Contributor %s should take %s as second parameter.", contributor, DeploymentPlanningContext.class);
		}
		return contributors;
	}

	private Set<Method> checkProcessors(Set<Method> processors) {
		for (Method processor : processors) {
			Class<?> returnType = processor.getReturnType();
			// Two different Step types are accepted, as well as a raw List. The list's element
			// type cannot be checked here because getReturnType only gives the erased List class.
			Preconditions.checkArgument(
					returnType.equals(Step.class) || returnType.equals(com.torrotro.deployit.plugin.api.flow.Step.class) || returnType.equals(List.class),
					"Pre/Post processor %s should have a Step or List<Step> return type.",
					processor
			);
			Class<?>[] parameterTypes = processor.getParameterTypes();
			Preconditions.checkArgument(parameterTypes.length == 1,
					"Processor %s should take 1 parameter.", processor);
			Preconditions.checkArgument(parameterTypes[0].equals(DeltaSpecification.class),
					"Processor %s should take %s as first parameter.", processor, DeltaSpecification.class);
		}
		return processors;
	}

	/**
	 * Puts a supertype's methods before a subtype's methods, using isAssignableFrom, which also
	 * covers interfaces. Unrelated classes are ordered by fully qualified name, then by method
	 * name. For example, Base.z() sorts before Sub.a() when Sub extends Base, whatever the method
	 * names.
	 */
	public static class HierarchyClassMethodNameComparator implements Comparator<Method> {
		@Override
		public int compare(Method method, Method other) {
			Class<?> class1 = method.getDeclaringClass();
			Class<?> class2 = other.getDeclaringClass();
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
				return method.getName().compareTo(other.getName());
			}
			return nameComparison;
		}

		boolean isSuperClass(Class<?> c1, Class<?> c2) {
			// The name test stops a class from counting as its own superclass, so two methods of
			// one class fall through to the name comparison.
			return c1.isAssignableFrom(c2) && !c1.getName().equals(c2.getName());
		}
	}

}
