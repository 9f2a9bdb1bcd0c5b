package com.torrotro.deployit.plugin.powershell;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Preview;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.overthere.DefaultExecutionOutputHandler;
import com.torrotro.deployit.plugin.overthere.HostContainer;
import com.torrotro.deployit.plugin.remoting.preview.PreviewOverthereConnection;
import com.torrotro.deployit.plugin.remoting.scripts.ScriptUtils;
import com.torrotro.overthere.CmdLine;
import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Previews and runs the PowerShell script a step generates, on the host of its container. */
public final class PowerShellStepUtils {
    private static final Logger scriptsLogger = LoggerFactory.getLogger("com.torrotro.deployit.plugin.powershell.scripts");

    private PowerShellStepUtils() {
    }

    /** How a step makes its script, for a run or a preview. */
    public interface PowerShellScriptCallback {
        String getScriptPath();

        String generateScript(OverthereConnection conn);

        void uploadAdditionalResources(HostContainer container, ExecutionContext executionContext, OverthereConnection conn);
    }

    /** The command line that runs the script with the given PowerShell program, without prompts or profile. */
    public static CmdLine commandLine(String powershell, OverthereFile script) {
        return CmdLine.build(powershell, "-ExecutionPolicy", "Unrestricted", "-InputFormat", "None", "-NonInteractive", "-NoProfile",
                "-File", script.getPath());
    }

    public static Preview previewPowerShellScript(PowerShellScriptCallback script) {
        try (OverthereConnection conn = PreviewOverthereConnection.getPreviewConnection()) {
            return Preview.withSourcePathAndContents(script.getScriptPath(), script.generateScript(conn));
        }
    }

    /**
     * Uploads the script (and the resources it needs) and runs it with the container's command line,
     * or PowerShell's own for a plain host; exit code 0 succeeds. The masked script goes to the
     * scripts log at trace level.
     */
    public static StepExitCode executePowerShellScript(HostContainer container, ExecutionContext ctx, PowerShellScriptCallback script,
                                                       PowerShellScriptCallback maskedScript) {
        try (OverthereConnection conn = container.getHost().getConnection()) {
            if (scriptsLogger.isTraceEnabled()) {
                ScriptUtils.dumpScript(script.getScriptPath(), maskedScript.generateScript(conn), scriptsLogger);
            }
            String contents = script.generateScript(conn);
            script.uploadAdditionalResources(container, ctx, conn);
            OverthereFile uploaded = ScriptUtils.uploadScript(conn, script.getScriptPath(), contents);
            CmdLine cmdLine = container instanceof PowerShellContainer ? ((PowerShellContainer) container).getScriptCommandLine(uploaded)
                    : commandLine("powershell", uploaded);
            try (DefaultExecutionOutputHandler stdout = DefaultExecutionOutputHandler.handleStdout(ctx);
                 DefaultExecutionOutputHandler stderr = DefaultExecutionOutputHandler.handleStderr(ctx)) {
                int rc = conn.execute(stdout, stderr, cmdLine);
                if (rc != 0) {
                    ctx.logError("PowerShell script " + script.getScriptPath() + " exited with " + rc);
                    return StepExitCode.FAIL;
                }
                return StepExitCode.SUCCESS;
            }
        }
    }
}
