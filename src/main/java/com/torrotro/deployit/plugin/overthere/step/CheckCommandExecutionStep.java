/*
 * Checks that a host can run commands. It opens a connection, runs a directory listing chosen by
 * the host's operating system, and reports success only on exit code 0. Output lines go to the
 * step log through the two handlers. Any exception becomes FAIL with a hint to check the
 * connection settings.
 */
package com.torrotro.deployit.plugin.overthere.step;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.overthere.DefaultExecutionOutputHandler;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.overthere.CmdLine;
import com.torrotro.overthere.OperatingSystemFamily;
import com.torrotro.overthere.OverthereConnection;
import com.torrotro.xlplatform.satellite.Satellite;
import com.torrotro.xlplatform.satellite.SatelliteAware;

/** Runs a directory listing on a host to show that commands can be executed there. */
@SuppressWarnings("serial")
public class CheckCommandExecutionStep implements Step, SatelliteAware {
    private final Host host;

    public CheckCommandExecutionStep(Host host) {
        this.host = host;
    }

    @Override
    public String getDescription() {
        return "Check whether XL Deploy can execute commands on " + host.getName();
    }

    @Override
    public int getOrder() {
        return 50;
    }

    @Override
    public StepExitCode execute(ExecutionContext ctx) throws Exception {
        // The handlers are declared before the connection, so they close after it and flush any
        // last partial line once the command is over.
        try (DefaultExecutionOutputHandler stdout = DefaultExecutionOutputHandler.handleStdout(ctx);
             DefaultExecutionOutputHandler stderr = DefaultExecutionOutputHandler.handleStderr(ctx);
             OverthereConnection connection = host.getConnection()) {
            // Windows hosts run "cmd /c dir". All other families run "ls -ld .", which lists only
            // the working directory itself.
            CmdLine listing = connection.getHostOperatingSystem() == OperatingSystemFamily.WINDOWS
                    ? CmdLine.build("cmd", "/c", "dir") : CmdLine.build("ls", "-ld", ".");
            int rc = connection.execute(stdout, stderr, listing);
            // A non-zero exit code fails the step and logs the command and the code, for example
            // "returned 127".
            if (rc != 0) {
                ctx.logError("Command " + listing + " returned " + rc + " on " + host.getName());
                return StepExitCode.FAIL;
            }
            ctx.logOutput("Successfully executed commands on " + host.getName() + ".");
            return StepExitCode.SUCCESS;
        } catch (Exception e) {
            ctx.logError("Cannot execute commands on " + host.getName() + ". Please check the connection settings.", e);
            return StepExitCode.FAIL;
        }
    }

    @Override
    public Satellite getSatellite() {
        // The step uses the host's satellite.
        return host.getSatellite();
    }
}
