/*
 * Creates a cluster in a WAS cell by running a wsadmin Jython script that receives only the
 * cluster name, and reports success on exit code 0.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.plugin.was.ci.WasCluster;
import com.torrotro.deployit.plugin.was.ci.WasDeploymentManager;

public class CreateWasClusterStep extends WasStepBase {
    protected static final String SCRIPT_NAME = "com/torrotro/deployit/plugin/was/step/create-cluster.py";
    protected WasCluster cluster;

    public CreateWasClusterStep(WasCluster cluster) {
        // The cell and its host are both taken from the cluster itself.
        this(cluster.getCell().getHost(), cluster.getCell(), cluster);
    }

    public CreateWasClusterStep(Host cellHost, WasDeploymentManager cell, WasCluster cluster) {
        super(cell);
        this.cluster = cluster;

        setDescription("Create cluster " + cluster + " in cell " + cell);
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        // The cluster name is the script's only positional argument.
        return executeWsadminJythonScriptResource(ctx, SCRIPT_NAME, cluster.getName()) == 0;
    }
}
