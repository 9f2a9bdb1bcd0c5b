/*
 * Prints console help built from runtime annotations: ClassHelp descriptions, CliObject names, and
 * MethodHelp with ParameterHelp on methods. printHelp(Set) stores the set in a static reference
 * and then lists it; the no-arg printHelp reuses the last stored set, so printHelp(Set) must have
 * run first. Per-class help lists the class's declared documented methods through printMethods and
 * printMethod. Per-method help prints the signature and details for each public method with the
 * given name.
 */
package com.torrotro.deployit.cli.help;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrotro.deployit.cli.CliObject;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class HelpScanner {

	/**
	 * Holds the set last passed to printHelp(Set); the no-arg overload reads it.
	 */
	private static final AtomicReference<Set<Class<?>>> discoveredCliObjects = new AtomicReference<Set<Class<?>>>();

	public static void printHelp(Set<Class<?>> cliObjects) {
		discoveredCliObjects.set(cliObjects);
		printHelp();
	}

	public static void printHelp() {
		// The TreeSet orders by simple name, so two classes with the same simple name count as one
		// entry.
		Set<Class<?>> clazzes = Sets.newTreeSet(new Comparator<Class<?>>() {
			@Override
			public int compare(Class<?> o1, Class<?> o2) {
				return o1.getSimpleName().compareTo(o2.getSimpleName());
			}
		});

		clazzes.addAll(discoveredCliObjects.get());

		System.out.println("Deployit Objects available on the CLI:\n");
		for (Class<?> clazz : clazzes) {
			ClassHelp annotation = clazz.getAnnotation(ClassHelp.class);
			CliObject cliAnnotation = clazz.getAnnotation(CliObject.class);
			// Classes without ClassHelp are skipped; for the others the printed name is read from
			// their CliObject annotation.
			if (annotation != null) {
				System.out.printf("* %s: %s\n", cliAnnotation.name(),
						annotation.description());
			}
		}
		System.out.println("\nTo know more about a specific object, type <objectname>.help()");
		System.out.println("To get to know more about a specific method of an object, type <objectname>.help(\"<methodname>\")\n");
	}

	public static void printHelp(Class<?> clazz) {
		ClassHelp annotation = clazz.getAnnotation(ClassHelp.class);
		CliObject cliAnnotation = clazz.getAnnotation(CliObject.class);
		if (annotation != null) {
			String objectName = cliAnnotation.name();
			System.out.printf("%s: %s\n\n", objectName, annotation
					.description());
			printMethods(objectName, clazz);
			System.out.println();
		} else {
			System.out.println("Not found help for " + clazz);
		}
	}

	public static void printHelp(Class<?> clazz, String methodName) {
		ClassHelp annotation = clazz.getAnnotation(ClassHelp.class);
		CliObject cliAnnotation = clazz.getAnnotation(CliObject.class);
		if (annotation != null) {
			String objectName = cliAnnotation.name();
			// getMethods includes inherited public methods; every overload with the name is
			// printed, and no match prints nothing.
			Method[] methods = clazz.getMethods();
			for (Method method : methods) {
				if (method.getName().equals(methodName)) {
					printMethod(objectName, method);
					printMethodDetails(method);
					System.out.println();
				}
			}
		}
	}

	/**
	 * Prints nothing for methods without MethodHelp; the Returns line joins the reflected return
	 * type's simple name with the annotation's returns text.
	 */
	private static void printMethodDetails(Method method) {
		MethodHelp methodHelp = method.getAnnotation(MethodHelp.class);
		if (methodHelp != null) {
			System.out.println();
			System.out.printf("Description:\n%s\n\n", methodHelp.description());
			System.out.print("Parameters:\n");
			if (methodHelp.parameters().length != 0) {
				for (ParameterHelp parameter : methodHelp.parameters()) {
					System.out.printf("  %s: %s\n", parameter.name(),
							parameter.description());
				}
			} else {
				System.out.print("None\n");
			}
			System.out.println();
			Class<?> returnType = method.getReturnType();
			System.out.printf("Returns:\n%s - %s\n", returnType
					.getSimpleName(), methodHelp.returns());
		}
	}

	private static void printMethods(String objectName, Class<?> clazz) {
		// getDeclaredMethods gives only this class's own methods, of any visibility; printMethod
		// skips those without MethodHelp.
		List<Method> methods = Lists.newArrayList(clazz.getDeclaredMethods());

		// Orders by name; Collections.sort is stable, so overloads keep the order reflection
		// returned them in.
		Collections.sort(methods, new Comparator<Method>() {

			@Override
			public int compare(Method o1, Method o2) {
				if(o1.getName().equals(o2.getName())) {
					return 0;
				}
				
				return o1.getName().compareTo(o2.getName());
			}
		});
		
		System.out.println("The methods available are:");
		for (Method method : methods) {
			printMethod(objectName, method);
		}
	}

	private static void printMethod(String objectName, Method method) {
		MethodHelp annotation = method.getAnnotation(MethodHelp.class);
		if (annotation != null) {
			String methodName = method.getName();
			StringBuilder parameterList = new StringBuilder();
			Class<?>[] parameters = method.getParameterTypes();
			ParameterHelp[] paramDescriptions = annotation.parameters();
			// Descriptions pair with parameter types by position, so the counts must match or the
			// exception stops the help output.
			if (parameters.length != paramDescriptions.length) {
				throw new IllegalArgumentException(
						"Not all parameters are documented!");
			}
			for (int i = 0; i < parameters.length; i++) {
				parameterList.append(parameters[i].getSimpleName());
				parameterList.append(" ").append(paramDescriptions[i].name());
				
				// Example: parameter types (String, int) documented as a and b give "String a, int
				// b".
				if (i < parameters.length - 1) {
					parameterList.append(", ");
				}
			}
			Class<?> returnType = method.getReturnType();
			System.out.printf("* %s.%s(%s) : %s\n", objectName, methodName, parameterList, returnType.getSimpleName());
		}
	}
}
