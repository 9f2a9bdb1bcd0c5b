/*
 * Wraps one reflected contributor method as an always-enabled plan rule named
 * declaringClass.methodName. That name is what the planner records with the steps the rule adds.
 */
package com.torrotro.deployit.deployment.rules;

import com.torrotro.deployit.booter.local.utils.ReflectionUtils;
import com.torrotro.deployit.deployment.planner.DeploymentPlanner;
import com.torrotro.deployit.plugin.api.deployment.planning.DeploymentPlanningContext;
import com.torrotro.deployit.plugin.api.deployment.specification.Deltas;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Runs a plugin's {@code @Contributor} method over all deltas planned together. A static method is called as
 * is; otherwise on a new instance of its class.
 */
public class ContributorInvokerRule extends OldRule<Deltas> {
    private final Method method;

    public ContributorInvokerRule(Method contributor) {
        super(contributor.getDeclaringClass().getName() + "." + contributor.getName(), true);
        this.method = contributor;
    }

    @Override
    public boolean canFire(Deltas deltas, DeploymentPlanningContext ctx) {
        // Skips leaves without deltas, so a contributor never sees an empty Deltas.
        return !deltas.getDeltas().isEmpty();
    }

    @Override
    public void fire(Deltas deltas, DeploymentPlanningContext ctx) {
        try {
            // A new instance is created on every fire. The method must accept the Deltas and the
            // planning context, in that order.
            Object target = Modifier.isStatic(method.getModifiers()) ? null : method.getDeclaringClass().getDeclaredConstructor().newInstance();
            method.invoke(target, deltas, ctx);
        } catch (InvocationTargetException e) {
            // Exceptions thrown by the contributor go through ReflectionUtils. Other reflective
            // failures become PlannerException.
            throw ReflectionUtils.handleInvocationTargetException(e, "");
        } catch (ReflectiveOperationException e) {
            throw new DeploymentPlanner.PlannerException(e);
        }
    }
}
