package com.torrotro.deployit.plugin.steps;

import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.rules.StepPostConstructContext;

import java.util.HashMap;
import java.util.Map;

/** The variables a rule step's script sees by default, beside those the rule gives. */
public final class ContextHelper {
    private ContextHelper() {
    }

    /**
     * The given variables plus, where not given: deployed and previousDeployed (for a deployed
     * rule), deployedApplication and delta.
     */
    public static Map<String, Object> defaultContext(StepPostConstructContext ctx, Map<String, Object> vars) {
        Map<String, Object> result = new HashMap<>();
        Delta delta = ctx.getDelta();
        if (delta != null) {
            result.put("delta", delta);
            result.put("deployed", delta.getDeployed());
            result.put("previousDeployed", delta.getPrevious());
        }
        result.put("deployedApplication", ctx.getDeployedApplication());
        if (vars != null) {
            result.putAll(vars);
        }
        return result;
    }
}
