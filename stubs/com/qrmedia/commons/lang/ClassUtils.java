// Stand-in for qrmedia commons-lang's ClassUtils, written for this build: resolves generic type arguments.
package com.qrmedia.commons.lang;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ClassUtils {
    private ClassUtils() {
    }

    /**
     * The classes that typedClass's declarations bind to the type parameters of typedSuperclass (a
     * superclass or interface), in declaration order; null for a parameter not bound to a class.
     */
    public static List<Class<?>> getActualTypeArguments(Class<?> typedClass, Class<?> typedSuperclass) {
        Map<Type, Type> bindings = new HashMap<>();
        if (!bind(typedClass, typedSuperclass, bindings)) {
            throw new IllegalArgumentException(typedClass + " is not a subtype of " + typedSuperclass);
        }
        List<Class<?>> result = new ArrayList<>();
        for (TypeVariable<?> variable : typedSuperclass.getTypeParameters()) {
            Type type = variable;
            while (type instanceof TypeVariable && bindings.containsKey(type)) {
                type = bindings.get(type);
            }
            result.add(type instanceof Class ? (Class<?>) type
                    : type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : null);
        }
        return result;
    }

    private static boolean bind(Class<?> type, Class<?> target, Map<Type, Type> bindings) {
        if (type == target) {
            return true;
        }
        List<Type> supertypes = new ArrayList<>(Arrays.asList(type.getGenericInterfaces()));
        supertypes.add(0, type.getGenericSuperclass());
        for (Type supertype : supertypes) {
            Class<?> raw = supertype instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) supertype).getRawType() : (Class<?>) supertype;
            if (raw != null && target.isAssignableFrom(raw)) {
                if (supertype instanceof ParameterizedType) {
                    Type[] arguments = ((ParameterizedType) supertype).getActualTypeArguments();
                    for (int i = 0; i < arguments.length; i++) {
                        bindings.put(raw.getTypeParameters()[i], arguments[i]);
                    }
                }
                return bind(raw, target, bindings);
            }
        }
        return false;
    }
}
