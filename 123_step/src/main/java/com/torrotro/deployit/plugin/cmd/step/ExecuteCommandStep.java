/*
 * Runs a deployed command's command line on its host. When the step is built, every ${name}
 * argument is checked against the command's dependencies. When it runs, those dependencies are
 * copied from the local machine into a fresh temporary directory on the host, and each placeholder
 * is replaced by the uploaded file's remote path. The resulting line is then executed, with its
 * output sent to the deployment context. Local and remote connections are opened lazily, shared by
 * the upload and execution stages, and closed together when execute ends, whether it succeeds,
 * fails or throws.
 */
package com.torrotro.deployit.plugin.cmd.step;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.plugin.api.deployment.execution.DeploymentExecutionContext;
import com.torrotro.deployit.plugin.api.deployment.execution.DeploymentStep;
import com.torrotro.deployit.plugin.api.execution.ExecutionContext;
import com.torrotro.deployit.plugin.api.execution.Step;
import com.torrotro.deployit.plugin.api.udm.DeployableArtifact;
import com.torrotro.deployit.plugin.cmd.deployed.DeployedCommand;
import com.torrotro.deployit.plugin.file.File;
import com.torrotro.deployit.plugin.overthere.ExecutionContextOverthereProcessOutputHandler;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.overthere.CmdLine;
import com.torrotro.overthere.ConnectionOptions;
import com.torrotro.overthere.Overthere;
import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereFile;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Step to execute a command line on a remote host.
 */
public class ExecuteCommandStep implements DeploymentStep {

    private DeployedCommand command;

    /**
     * These are transient, so Java serialization does not carry them; the lazy getters reopen them
     * on demand and disconnect resets them to null.
     */
    private transient OverthereConnection localConn;
    private transient OverthereConnection remoteConn;
    /**
     * Assigned at the start of execute; uploadDependencies logs through it, so it must be set
     * before uploading begins.
     */
    private transient ExecutionContext ctx;
    /**
     * Matches only an argument that is wholly a placeholder: ${setup.sh} yields group 1
     * "setup.sh", while x${a} does not match and is passed through literally.
     */
    private Pattern placeHolderPattern = Pattern.compile("\\$\\{(.*)\\}");

    private int order;


    public ExecuteCommandStep(int order, DeployedCommand command) {
        this.order = order;
        this.command = command;
        // Fails fast with IllegalArgumentException, so a step naming an unknown dependency is
        // never built.
        validateCommandLineDependencyPlaceholders();
    }

    private Iterable<String> getCommandLineArgs() {
        String commandLine = command.getCommandLine();
        // A null, empty or blank command line gives no arguments instead of one empty argument.
        if (Strings.nullToEmpty(commandLine).trim().isEmpty()) {
            return Lists.newArrayList();
        } else {
            // Newlines become spaces, so a multi-line command is split exactly like a single line.
            commandLine = commandLine.replace('\n', ' ');
            return Splitter.on(' ').split(commandLine);
        }
    }

    private void validateCommandLineDependencyPlaceholders() {
        // Each placeholder must equal some dependency's name exactly, since names are compared
        // with equals and the match is case-sensitive.
        for (String arg : getCommandLineArgs()) {
            String dependencyName = extractDependencyRefFromPlaceholderArg(arg);
            if (dependencyName != null) {
                boolean found = false;
                for (File dependency : command.getDependencies()) {
                    if (dependency.getName().equals(dependencyName)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    throw new IllegalArgumentException("Placeholder arg " + arg + " does not refer to a valid dependency");
                }
            }
        }
    }

    private String extractDependencyRefFromPlaceholderArg(String arg) {
        Matcher m = placeHolderPattern.matcher(arg);
        if (m.matches()) {
            // Returns the text between the braces; a null result means the argument is used as
            // written.
            return m.group(1);
        }
        return null;
    }

    public String getDescription() {
        return "Execute " + command.getName();
    }

    @Override
    public Step.Result execute(DeploymentExecutionContext context) throws Exception {
        try {
            this.ctx = context;
            // The upload runs before resolution because placeholders need the remote paths it
            // produces.
            Map<String, OverthereFile> uploadedFiles = uploadDependencies();
            CmdLine cmdLine = resolveCommandLine(uploadedFiles);
            ExecutionContextOverthereProcessOutputHandler handler = new ExecutionContextOverthereProcessOutputHandler(context);
            ctx.logOutput("Executing command line : " + cmdLine.toCommandLine(((Host) command.getContainer()).getOs(), true));
            int returnCode = getRemoteConnection().execute(handler, cmdLine);
            // A non-zero exit code is reported as Fail rather than thrown, and the finally block
            // still closes both connections.
            if (returnCode != 0) {
                ctx.logError("Command failed with return code " + returnCode);
                return Step.Result.Fail;
            }
        } finally {
            disconnect();
        }
        return Step.Result.Success;
    }

    private Map<String, OverthereFile> uploadDependencies() {
        Map<String, OverthereFile> uploadedFiles = Maps.newHashMap();
        // With no dependencies, no temporary directory is created and the map stays empty;
        // validation then allows no placeholders in the command line.
        if (command.getDependencies() == null || command.getDependencies().isEmpty()) {
            return uploadedFiles;
        }
        // getTempFile yields a fresh path, and mkdir turns it into the directory that holds every
        // upload for this run.
        OverthereFile tempDir = getRemoteConnection().getTempFile("exec_cmd", ".tmp");
        tempDir.mkdir();
        ctx.logOutput("Uploading " + command.getDependencies().size() + " dependent files to " + tempDir.getPath());
        for (DeployableArtifact dependency : command.getDependencies()) {
            String name = dependency.getName();
            OverthereFile target = tempDir.getFile(name);
            // Copies from the artifact's local path to a file named after the dependency; two
            // dependencies with the same name share one target, and the later one wins in the map.
            getLocalConnection().getFile(dependency.getFile().getPath()).copyTo(target);
            ctx.logOutput("Uploaded " + name);
            uploadedFiles.put(name, target);
        }
        ctx.logOutput("Uploading done.");
        return uploadedFiles;
    }

    private CmdLine resolveCommandLine(Map<String, OverthereFile> uploadedFiles) {
        CmdLine cmdLine = new CmdLine();
        for (String arg : getCommandLineArgs()) {
            String dependencyName = extractDependencyRefFromPlaceholderArg(arg);
            if (dependencyName != null) {
                // Relies on the constructor's validation for a matching upload, so ${setup.sh}
                // becomes the remote path <tempdir>/setup.sh.
                cmdLine.addArgument(uploadedFiles.get(dependencyName).getPath());
            } else {
                cmdLine.addArgument(arg);
            }
        }
        return cmdLine;
    }

    private OverthereConnection getLocalConnection() {
        if (localConn == null) {
            // Uses default options and serves only to read local artifact files for upload.
            localConn = Overthere.getConnection("local", new ConnectionOptions());
        }
        return localConn;
    }

    private OverthereConnection getRemoteConnection() {
        if (remoteConn == null) {
            // Assumes the command's container is a Host; this one connection is reused for both
            // upload and execution.
            remoteConn = ((Host) command.getContainer()).getConnection();
        }
        return remoteConn;
    }

    private void disconnect() {
        if (localConn != null) {
            localConn.close();
        }
        if (remoteConn != null) {
            remoteConn.close();
        }
        // Nulling the fields after closing lets a later execute open new connections.
        localConn = null;
        remoteConn = null;
    }

    public int getOrder() {
        return order;
    }
}
