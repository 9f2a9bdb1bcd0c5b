/*
 * Prints CLI help to standard output from annotations read by reflection: ClassHelp gives an
 * object's description, CliObject its displayed name, and MethodHelp with ParameterHelp describe
 * its methods. init stores the set of classes to list, and it must run before the no-argument
 * printHelp, which reads that shared set. The other two printHelp overloads work only on the class
 * they are given. Output for each method goes through printMethod for the one-line signature and
 * printMethodDetails for the longer text, and both skip methods without MethodHelp.
 */
package com.torrotro.deployit.cli.help;

import com.google.common.base.Strings;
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
     * Holds the class set from the latest init call and stays null until init runs.
     */
    private static final AtomicReference<Set<Class<?>>> discoveredCliObjects = new AtomicReference<Set<Class<?>>>();

    /**
     * The set is stored by reference, so later changes to it show up in the next printHelp()
     * listing.
     */
    public static void init(Set<Class<?>> clazzes) {
        discoveredCliObjects.set(clazzes);
    }

    public static void printHelp() {
        // Sorting by simple name gives an alphabetical listing, but two classes with the same
        // simple name compare equal, so only the first one added is kept.
        Set<Class<?>> availableCliObjects = Sets.<Class<?>>newTreeSet(new Comparator<Class<?>>() {
            @Override
            public int compare(Class<?> clazz, Class<?> clazzComparedTo) {
                return clazz.getSimpleName().compareTo(clazzComparedTo.getSimpleName());
            }
        });
        availableCliObjects.addAll(discoveredCliObjects.get());

        System.out.println("Deployit Objects available on the CLI:\n");

        for (Class<?> clazz : availableCliObjects) {
            ClassHelp classHelp = clazz.getAnnotation(ClassHelp.class);
            CliObject cliObject = clazz.getAnnotation(CliObject.class);
            // Classes without ClassHelp are left out of the listing.
            if (classHelp != null) {
                System.out.printf("* %s: %s\n", cliObject.name(), classHelp.description());
            }
        }
        System.out.println("\nTo know more about a specific object, type <objectname>.help()");
        System.out.println("To get to know more about a specific method of an object, type <objectname>.help(\"<methodname>\")\n");
    }

    /**
     * Prints the description and then every documented method declared on the class itself, in
     * name order.
     */
    public static void printHelp(Class<?> clazz) {
        ClassHelp classHelp = clazz.getAnnotation(ClassHelp.class);
        CliObject cliObject = clazz.getAnnotation(CliObject.class);

        if (classHelp != null) {
            String objectName = cliObject.name();
            System.out.printf("%s: %s\n\n", objectName, classHelp.description());
            printMethods(objectName, clazz);
            System.out.println();
        } else {
            System.out.println("Not found help for " + clazz);
        }
    }

    public static void printHelp(Class<?> clazz, String methodName) {
        ClassHelp classHelp = clazz.getAnnotation(ClassHelp.class);
        CliObject cliObject = clazz.getAnnotation(CliObject.class);

        if (classHelp != null) {
            String objectName = cliObject.name();
            // getMethods covers public methods, inherited ones included, unlike the declared-only
            // list in printMethods. Each overload that matches the name is printed, and nothing is
            // printed when no method matches or the class has no ClassHelp.
            for (Method method : clazz.getMethods()) {
                if (method.getName().equals(methodName)) {
                    printMethod(objectName, method);
                    printMethodDetails(method);
                    System.out.println();
                }
            }
        }
    }

    /**
     * Prints the deprecation note only when it is non-empty, then the description, the parameters
     * (or None), and the return type's simple name followed by the returns text.
     */
    private static void printMethodDetails(Method method) {
        MethodHelp methodHelp = method.getAnnotation(MethodHelp.class);

        if (methodHelp == null) {
            return;
        }
        System.out.println();
        if (!Strings.isNullOrEmpty(methodHelp.deprecated())) {
            System.out.printf("DEPRECATED - %s\n\n", methodHelp.deprecated());
        }

        System.out.printf("Description:\n%s\n\n", methodHelp.description());
        System.out.print("Parameters:\n");

        if (methodHelp.parameters().length != 0) {
            for (ParameterHelp parameterHelp : methodHelp.parameters()) {
                System.out.printf("  %s: %s\n", parameterHelp.name(), parameterHelp.description());
            }
        } else {
            System.out.print("None\n");
        }

        System.out.println();
        System.out.printf("Returns:\n%s - %s\n", method.getReturnType().getSimpleName(), methodHelp.returns());
    }

    private static void printMethods(String objectName, Class<?> clazz) {
        List<Method> availableMethods = Lists.newArrayList(clazz.getDeclaredMethods());
        // Orders methods alphabetically. Overloads compare equal and, because Collections.sort is
        // stable, they keep the order getDeclaredMethods gave them.
        Collections.sort(availableMethods, new Comparator<Method>() {
            @Override
            public int compare(Method method, Method methodComparedTo) {
                if (method.getName().equals(methodComparedTo.getName())) {
                    return 0;
                }
                return method.getName().compareTo(methodComparedTo.getName());
            }
        });

        System.out.println("The methods available are:");
        for (Method method : availableMethods) {
            printMethod(objectName, method);
        }
    }

    private static void printMethod(String objectName, Method method) {
        MethodHelp methodHelp = method.getAnnotation(MethodHelp.class);
        if (methodHelp == null) {
            return;
        }

        String methodName = method.getName();
        StringBuilder params = new StringBuilder();

        Class<?>[] classes = method.getParameterTypes();
        ParameterHelp[] parameterHelps = methodHelp.parameters();
        // Parameter docs are matched to parameter types by position, so the counts must agree. A
        // mismatch throws, which also stops the rest of a printMethods listing.
        if (classes.length != parameterHelps.length) {
            throw new IllegalArgumentException("Not all parameters are documented!");
        }
        // For a method taking (String, int) documented as id and count, this builds "String id,
        // int count", with no comma after the last parameter.
        for (int i = 0; i < classes.length; i++) {
            params.append(classes[i].getSimpleName());
            params.append(" ").append(parameterHelps[i].name());
            if (i < classes.length - 1) {
                params.append(", ");
            }
        }
        String deprecationWarning = "";
        if (!Strings.isNullOrEmpty(methodHelp.deprecated())) {
            deprecationWarning = "- DEPRECATED";
        }

        System.out.printf("* %s.%s(%s) : %s %s\n", objectName, methodName, params, method.getReturnType().getSimpleName(), deprecationWarning);
    }
}
