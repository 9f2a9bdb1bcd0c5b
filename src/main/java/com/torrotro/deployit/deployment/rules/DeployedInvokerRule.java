/*
 * Rule that calls one reflected contributor method on a Deployed. It fires when a delta has the
 * configured operation and the deployed's type is an instance of the configured type. For DESTROY
 * the previous deployed is both matched and invoked; otherwise the current one is. The method
 * receives the planning context and, if it declares two parameters, also the delta.
 */
package com.torrotro.deployit.deployment.rules;

import com.torrotro.deployit.booter.local.utils.ReflectionUtils;
import com.torrotro.deployit.deployment.planner.DeploymentPlanner;
import com.torrotro.deployit.plugin.api.deployment.planning.DeploymentPlanningContext;
import com.torrotro.deployit.plugin.api.deployment.rules.DeploymentRule;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Deployed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls contributors for Deployeds
 */
@DeploymentRule("deployed")
public class DeployedInvokerRule extends OldRule<Delta> {

    private Type deployedType;
    private Operation operation;
    private Method method;

    public DeployedInvokerRule(Type deployedType, Method typeContributor, Operation operation) {
        // The rule name has the form <type>.<method name>_<operation>, built by buildName.
        super(buildName(deployedType, typeContributor, operation), true);
        this.deployedType = deployedType;
        this.method = typeContributor;
        this.operation = operation;
    }

    private static String buildName(Type deployedType, Method typeContributor, Operation operation) {
        return String.format("%s.%s_%s", deployedType, typeContributor.getName(), operation);
    }

    @Override
    public boolean canFire(Delta delta, DeploymentPlanningContext ctx) {
        // The operation is compared first, so the type check only runs for deltas of the
        // configured operation.
        return (delta.getOperation() == operation) &&
                getDeployed(delta).getType().instanceOf(deployedType);
    }

    @Override
    public void fire(Delta delta, DeploymentPlanningContext ctx) {
        Deployed deployed = getDeployed(delta);
        try {
            // The parameter count picks one of the two shapes JavaBasedRuleBuilder accepts:
            // (context) or (context, delta).
            if (method.getParameterTypes().length == 2) {
                method.invoke(deployed, ctx, delta);
            } else {
                method.invoke(deployed, ctx);
            }
        } catch (IllegalAccessException e) {
            // Reflection access failures become planner exceptions.
            throw new DeploymentPlanner.PlannerException(e);
        } catch (InvocationTargetException e) {
            // A failure thrown inside the contributor is passed to
            // ReflectionUtils.handleInvocationTargetException, and the result of that call is
            // thrown.
            throw ReflectionUtils.handleInvocationTargetException(e, "");
        }
    }

    private Deployed getDeployed(Delta delta) {
        // DESTROY uses the previous deployed; every other operation uses the current one, both in
        // canFire and in fire.
        if (delta.getOperation() == Operation.DESTROY) {
            return delta.getPrevious();
        }
        else {
            return delta.getDeployed();
        }
    }


    /**
     * slf4j logger
     */
    private static final Logger logger = LoggerFactory.getLogger(DeployedInvokerRule.class);
}
