/*
 * Turns text like java.lang.String#trim into a Method by loading the class named before '#' and
 * picking a public method with the name after it.
 */
package com.torrotro.deployit.spring;

import java.lang.reflect.Method;

import org.springframework.core.convert.converter.Converter;

/**
 * Converts a string in the format [fully qualified class name]#[method name] to a method object
 */
public class MethodConverter implements Converter<String, Method> {


    @Override
    public Method convert(String source) {
        String[] parts = source.split("#");

        Class<?> clazz = null;
        try {
            clazz = Class.forName(parts[0]);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Class [" + parts[0] + "] does not exist");
        }

        // getMethods includes inherited public methods; the first name match wins whatever its
        // parameters, so with overloads the choice follows getMethods order.
        for (Method method : clazz.getMethods()) {
            if (method.getName().equals(parts[1])) {
                return method;
            }
        }

        throw new IllegalArgumentException("Could not find method [" + parts[1] + "] on class [" + parts[0] + "]");
    }
}
