/*
 * Deletes a virtual host from a cell by passing the host name to a wsadmin Jython script resource,
 * and succeeds only on a return value of 0.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasCell;

/**
 * <p/>
 * Step for destroying a Virtual Host
 */
public class DestroyWasVirtualHostStep extends WasStepBase {

    protected static final String DESTROY_VIRTUAL_HOST_SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/was/step/destroy-vhost.py";

    protected String vhostName;

    public DestroyWasVirtualHostStep(WasCell cell, String vhostName) {
        super(cell);
        this.vhostName = vhostName;
        setDescription("Destroy WAS virtual host " + vhostName + " in cell " + cell);
    }


    @Override
    public boolean execute(StepExecutionContext ctx) {
        return executeWsadminJythonScriptResource(ctx, DESTROY_VIRTUAL_HOST_SCRIPT_RESOURCE_PATH, vhostName) == 0;
    }

    /**
     * Returns the name given to the constructor, which is the same value execute hands to the
     * script.
     */
    public String getVhostName() {
        return vhostName;
    }
}
