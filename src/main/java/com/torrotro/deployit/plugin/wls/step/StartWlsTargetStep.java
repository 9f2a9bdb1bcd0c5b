/*
 * Builds a Python deployment step that starts a WLS target by running
 * wls/container/start-target.py through the target's managing container. The script receives the
 * target object and its kind: "Server" for Server instances, "Cluster" for any other container.
 */
package com.torrotro.deployit.plugin.wls.step;

import com.torrotro.deployit.plugin.python.PythonDeploymentStep;
import com.torrotro.deployit.plugin.wls.container.Server;
import com.torrotro.deployit.plugin.wls.container.WlsContainer;

import java.util.HashMap;
import java.util.Map;

public class StartWlsTargetStep extends PythonDeploymentStep {

    public StartWlsTargetStep(int order, WlsContainer target) {
        super(order, target.getManagingContainer(), "wls/container/start-target.py", buildPythonVars(target), "Start "+target);

    }

    private static Map<String, Object> buildPythonVars(WlsContainer target) {
        Map<String, Object> vars = new HashMap<>();
        vars.put("target", target);
        vars.put("type", (target instanceof Server) ? "Server" : "Cluster");
        return vars;
    }
}
