/*
 * One inspection step opens a connection to the cell host, checks that the configured wsadmin path
 * exists there and logs the outcome. The try-with-resources closes the connection on every return
 * path.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.was.container.BaseCell;
import com.torrotro.overthere.OverthereConnection;

/** Inspection step: checks that wsadmin is found on the cell host. */
public class CheckWasInstallationStep implements Step {
    private final BaseCell cell;

    public CheckWasInstallationStep(BaseCell cell) {
        this.cell = cell;
    }

    @Override
    public int getOrder() {
        return 0;
    }

    @Override
    public String getDescription() {
        return "Check the WebSphere installation of " + cell.getName();
    }

    @Override
    public StepExitCode execute(ExecutionContext ctx) {
        try (OverthereConnection connection = cell.getCellHost().getConnection()) {
            // Only existence is tested, not whether the file can run; a missing file fails the
            // step and names the installation path as the thing to check.
            if (!connection.getFile(cell.getWsadminPath()).exists()) {
                ctx.logError("Cannot find wsadmin at " + cell.getWsadminPath() + ": check the WebSphere installation path of " + cell.getName());
                return StepExitCode.FAIL;
            }
            ctx.logOutput("Found wsadmin at " + cell.getWsadminPath());
            return StepExitCode.SUCCESS;
        }
    }
}
