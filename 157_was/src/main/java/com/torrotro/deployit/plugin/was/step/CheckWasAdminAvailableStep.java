/*
 * Probes whether wsadmin works for a cell by running a check script with no arguments; the step
 * passes only when the script exits with 0.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasCell;

public class CheckWasAdminAvailableStep extends WasStepBase {
    public static final String SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/was/step/check-wsadmin-available.py";


    public CheckWasAdminAvailableStep(WasCell cell) {
        super(cell);
        setDescription("Check that wsadmin for cell " + cell + " works correctly");
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        return executeWsadminJythonScriptResource(ctx, SCRIPT_RESOURCE_PATH) == 0;
    }

}
