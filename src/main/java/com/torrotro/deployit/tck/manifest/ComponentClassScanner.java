/*
 * Runs Spring classpath scanning under a package and turns each candidate bean definition into a
 * loaded class. The classes are kept in a linked set in the order the scan found them.
 */
package com.torrotro.deployit.tck.manifest;

import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.util.ClassUtils;

/**
 * Finds the concrete classes of a package (and its subpackages) that the include filters of the subclass select.
 */
public class ComponentClassScanner<T> extends ClassPathScanningCandidateComponentProvider {

    public ComponentClassScanner() {
        // Passing false turns off Spring's default component filters, so nothing is found until a
        // subclass adds include filters.
        super(false);
    }

    @SuppressWarnings("unchecked")
    public Set<Class<? extends T>> getComponentClasses(String basePackage) {
        Set<Class<? extends T>> classes = new LinkedHashSet<Class<? extends T>>();
        for (BeanDefinition candidate : findCandidateComponents(basePackage)) {
            // Each class is loaded with this scanner's class loader. The cast is unchecked, so
            // only the include filters ensure that each class really is a T.
            classes.add((Class<? extends T>) ClassUtils.resolveClassName(candidate.getBeanClassName(), getClass().getClassLoader()));
        }
        return classes;
    }
}
