/*
 * Synchronizes one node by running the synchronize-node.py resource through the inherited script
 * helper. It passes the cell name and then the node name. The cell comes from the node itself.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasNodeAgent;

public class SynchronizeWasNodeStep extends WasStepBase {

    protected static final String SYNCHRONIZE_NODE_SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/was/step/synchronize-node.py";

    protected WasNodeAgent node;

    public SynchronizeWasNodeStep(final WasNodeAgent node) {
        super(node.getCell());
        this.node = node;
        setDescription("Synchronize node " + node + " in cell " + cell );
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        // Succeeds only when the helper returns 0.
        return executeWsadminJythonScriptResource(ctx, SYNCHRONIZE_NODE_SCRIPT_RESOURCE_PATH, cell.getCellName(), node.getName()) == 0;
    }

}
