/*
 * Runs versionInfo on the cell host and keeps its standard output lines in memory, while standard
 * error goes to the execution log. It then scans the kept lines for the version. A nonzero exit
 * code fails the step, and so does the lack of any usable "Version" line. The first usable line
 * sets the cell's version and ends the step.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.overthere.DefaultExecutionOutputHandler;
import com.torrotro.deployit.plugin.was.container.BaseCell;
import com.torrotro.deployit.plugin.was.container.WasVersion;
import com.torrotro.overthere.CmdLine;
import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereExecutionOutputHandler;

import java.util.ArrayList;
import java.util.List;

/** Inspection step: runs versionInfo on the cell host and sets the cell's version from its "Version" line. */
public class GetWasVersionStep implements Step {
    private final BaseCell cell;

    public GetWasVersionStep(BaseCell cell) {
        this.cell = cell;
    }

    @Override
    public int getOrder() {
        return 0;
    }

    @Override
    public String getDescription() {
        return "Get the WebSphere version of " + cell.getName();
    }

    @Override
    public StepExitCode execute(ExecutionContext ctx) {
        List<String> lines = new ArrayList<>();
        // Keeps whole lines only; single characters are ignored, so each line is recorded once.
        OverthereExecutionOutputHandler collect = new OverthereExecutionOutputHandler() {
            public void handleChar(char c) {
            }

            public void handleLine(String line) {
                lines.add(line);
            }
        };
        try (OverthereConnection connection = cell.getCellHost().getConnection();
             DefaultExecutionOutputHandler stderr = DefaultExecutionOutputHandler.handleStderr(ctx)) {
            // All output is gathered before the connection closes; the lines are parsed after the
            // try block.
            int rc = connection.execute(collect, stderr, CmdLine.build(cell.getVersionInfoPath()));
            if (rc != 0) {
                ctx.logError("versionInfo exited with " + rc);
                return StepExitCode.FAIL;
            }
        }
        for (String line : lines) {
            // Trimming first avoids an empty leading word. For example, "  Version   9.0" splits
            // to ["Version", "9.0"], while "Version Directory /opt/x" has three words and is
            // skipped.
            String[] words = line.trim().split("\\s+");
            // A line counts only with exactly two words and "Version" first; a null from
            // WasVersion.of skips it as well.
            WasVersion version = words.length == 2 && words[0].equals("Version") ? WasVersion.of(words[1]) : null;
            if (version != null) {
                cell.setVersion(version);
                ctx.logOutput("WebSphere version of " + cell.getName() + " is " + words[1]);
                return StepExitCode.SUCCESS;
            }
        }
        ctx.logError("versionInfo of " + cell.getName() + " gave no known WebSphere version");
        return StepExitCode.FAIL;
    }
}
