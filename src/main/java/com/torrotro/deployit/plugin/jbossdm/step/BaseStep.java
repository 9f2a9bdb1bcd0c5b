/*
 * Runs a Jython script as a deployment step against a CLI-managed container. execute opens a host
 * connection and an interpreter and sends the interpreter's output and errors to the step log. It
 * binds the context entries, swapping each upload-flagged artifact's file for a staged copy on the
 * host. It then binds the step context, the container and a CLI daemon, and runs the library
 * scripts followed by the main script. A Python error yields FAIL, and the swapped artifact files
 * are restored in the finally block. The daemon is stored in the execution context under a key
 * built from the container id, so steps on the same container share it.
 */
package com.torrotro.deployit.plugin.jbossdm.step;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Preview;
import com.torrotro.deployit.plugin.api.flow.PreviewStep;
import com.torrotro.deployit.plugin.api.flow.StagedFile;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.plugin.jbossdm.container.CliManagedContainer;
import com.torrotro.deployit.plugin.remoting.scripts.ScriptUtils;
import com.torrotro.deployit.plugin.steps.JythonStep.LineWriter;
import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereFile;

import org.python.core.PyException;
import org.python.util.PythonInterpreter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a Jython script in the server against a JBoss CLI: the script sees the entries of its context, the step
 * context as "context", the container as "container" and the container's CLI daemon, one per task, as "cli"
 * ({@code cli.executeCliCommand(context, ":read-resource")} answers what the CLI prints). Artifacts of the context
 * flagged for upload have their file on the container's host while the script runs; library scripts run first.
 */
@SuppressWarnings("serial")
public abstract class BaseStep implements PreviewStep {
    private final String script;
    private final int order;
    private final Map<String, Object> pythonContext;
    private final String description;
    private final CliManagedContainer container;
    /**
     * setAdditionalLibraries replaces this list as a whole. Its scripts are appended in list order
     * ahead of the main script.
     */
    private List<String> additionalLibraries = new ArrayList<>();

    protected BaseStep(String script, int order, Map<String, Object> pythonContext, String description, CliManagedContainer container) {
        this.script = script;
        this.order = order;
        this.pythonContext = pythonContext;
        this.description = description;
        this.container = container;
    }

    public void setAdditionalLibraries(List<String> additionalLibraries) {
        this.additionalLibraries = additionalLibraries;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Preview getPreview() {
        // The preview shows the main script's source only, without the library scripts.
        return Preview.withSourcePathAndContents(script, ScriptUtils.loadScript(script));
    }

    @Override
    public StepExitCode execute(ExecutionContext ctx) throws Exception {
        // Each artifact's file is recorded before the swap so the finally block can put it back.
        // putIfAbsent keeps the first recorded file if the same artifact appears under two keys.
        Map<Artifact, OverthereFile> originals = new HashMap<>();
        // Resources close in reverse order: the writers, then the interpreter, then the
        // connection. The finally block restores the artifacts only after all of them are closed.
        try (OverthereConnection connection = container.getHost().getConnection();
             PythonInterpreter py = new PythonInterpreter();
             LineWriter out = new LineWriter(ctx::logOutput); LineWriter err = new LineWriter(ctx::logError)) {
            py.setOut(out);
            py.setErr(err);
            for (Map.Entry<String, Object> var : pythonContext.entrySet()) {
                // For an entry "war", the staged file sits under "war_stagedFile". Upload happens
                // only when the entry under that key plus JbossCliStep.AUTO_UPLOAD is Boolean
                // TRUE.
                String staged = var.getKey() + "_stagedFile";
                if (var.getValue() instanceof Artifact && Boolean.TRUE.equals(pythonContext.get(staged + JbossCliStep.AUTO_UPLOAD))) {
                    Artifact artifact = (Artifact) var.getValue();
                    originals.putIfAbsent(artifact, artifact.getFile());
                    // The staged file is placed on the host through this connection, and the
                    // artifact is pointed at it while the script runs.
                    artifact.setFile(((StagedFile) pythonContext.get(staged)).get(connection, ctx));
                }
                // Every entry is bound under its own name, including the staged-file and flag
                // entries.
                py.set(var.getKey(), var.getValue());
            }
            // These three names are bound after the context entries, so they override entries with
            // the same names.
            py.set("context", ctx);
            py.set("container", container);
            py.set("cli", daemon(ctx));
            StringBuilder code = new StringBuilder();
            // Library scripts come first so that whatever they define exists when the main script
            // runs.
            ScriptUtils.appendScripts(additionalLibraries, code);
            ScriptUtils.appendScript(script, code);
            py.exec(code.toString());
            return StepExitCode.SUCCESS;
        } catch (PyException e) {
            ctx.logError("Script " + script + " failed: " + e);
            return StepExitCode.FAIL;
        } finally {
            // Returns each swapped artifact to its recorded file whether the script succeeded,
            // failed or threw.
            originals.forEach(Artifact::setFile);
        }
    }

    private CliDaemon daemon(ExecutionContext ctx) {
        // The key includes the container id, so each container gets one daemon per execution
        // context and later steps find the stored one.
        String key = "CLI_DAEMON_" + container.getId();
        CliDaemon daemon = (CliDaemon) ctx.getAttribute(key);
        if (daemon == null) {
            daemon = container.createDaemon();
            ctx.setAttribute(key, daemon);
        }
        return daemon;
    }
}
