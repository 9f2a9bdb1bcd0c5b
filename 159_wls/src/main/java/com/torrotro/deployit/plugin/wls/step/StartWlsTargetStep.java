/*
 * Builds a deployment step that runs start-target.py on the target's managing container to start
 * one WebLogic target, with "Start " followed by the target as its description.
 */
package com.torrotro.deployit.plugin.wls.step;

import com.google.common.collect.ImmutableMap;
import com.torrotro.deployit.plugin.python.PythonDeploymentStep;
import com.torrotro.deployit.plugin.wls.container.Server;
import com.torrotro.deployit.plugin.wls.container.WlsContainer;

public class StartWlsTargetStep extends PythonDeploymentStep {

    public StartWlsTargetStep(int order, WlsContainer target) {
        super(order, target.getManagingContainer(), "wls/container/start-target.py", buildPythonVars(target), "Start " + target);
    }

    /**
     * Any target that is not a Server is passed to the script with type "Cluster".
     */
    private static ImmutableMap<String, Object> buildPythonVars(WlsContainer target) {
        return new ImmutableMap.Builder<String, Object>()
                .put("target", target)
                .put("type", target instanceof Server ? "Server" : "Cluster")
                .build();
    }
}
