package com.torrotro.deployit.plugin.api.reflect;

import org.reflections.Reflections;
import org.reflections.scanners.Scanners;
import org.reflections.util.ConfigurationBuilder;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Set;

/** One scan of the classpath (the com.torrotro packages) for the booter and for plugin lookups. */
public class ReflectionsHolder {
    private static Reflections reflections;

    private static synchronized Reflections get() {
        if (reflections == null) {
            reflections = new Reflections(new ConfigurationBuilder().forPackage("com.torrotro")
                    .setScanners(Scanners.SubTypes, Scanners.TypesAnnotated, Scanners.MethodsAnnotated));
        }
        return reflections;
    }

    /** Drops the scan, so the next lookup scans the classpath again. */
    public static synchronized void reset() {
        reflections = null;
    }

    public static <T> Set<Class<? extends T>> getSubTypesOf(Class<T> type) {
        return get().getSubTypesOf(type);
    }

    public static Set<Class<?>> getTypesAnnotatedWith(Class<? extends Annotation> annotation) {
        return get().getTypesAnnotatedWith(annotation);
    }

    public static Set<Method> getMethodsAnnotatedWith(Class<? extends Annotation> annotation) {
        return get().getMethodsAnnotatedWith(annotation);
    }
}
