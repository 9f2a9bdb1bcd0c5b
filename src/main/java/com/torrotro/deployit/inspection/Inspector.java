package com.torrotro.deployit.inspection;

import com.torrotro.deployit.booter.local.utils.ReflectionUtils;
import com.torrotro.deployit.plugin.api.inspection.Inspect;
import com.torrotro.deployit.plugin.api.inspection.InspectionContext;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Inspects an item: calls the {@code @Inspect} method of its class (or nearest superclass) with the inspection context;
 * an item without one has nothing to inspect. */
public class Inspector {
    public static void inspect(ConfigurationItem item, InspectionContext context) {
        for (Class<?> c = item.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.isAnnotationPresent(Inspect.class)) {
                    try {
                        m.setAccessible(true);
                        m.invoke(item, context);
                    } catch (InvocationTargetException e) {
                        throw ReflectionUtils.handleInvocationTargetException(e, "Cannot inspect " + item.getId());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                    return;
                }
            }
        }
    }
}
