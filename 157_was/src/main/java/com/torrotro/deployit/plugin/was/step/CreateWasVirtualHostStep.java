/*
 * Creates a named virtual host in a WebSphere cell by running a wsadmin Jython script with the
 * cell name and the virtual host name as its two arguments, succeeding only when the script
 * returns 0.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasCell;

@SuppressWarnings("UnusedDeclaration")
public class CreateWasVirtualHostStep extends WasStepBase {
    protected static final String CREATE_VIRTUAL_HOST_SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/was/step/create-vhost.py";
    protected String vhostName;

    public CreateWasVirtualHostStep(WasCell cell, String vhostName) {
        super(cell);
        this.vhostName = vhostName;
        setDescription("Create WAS virtual host " + vhostName + " in cell " + cell);
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        return (executeWsadminJythonScriptResource(ctx, CREATE_VIRTUAL_HOST_SCRIPT_RESOURCE_PATH, cell.getCellName(), vhostName) == 0);
    }
}
