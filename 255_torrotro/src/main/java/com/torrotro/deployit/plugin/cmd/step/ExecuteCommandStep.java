/*
 * Runs one deployed command on its target host as a deployment step. The constructor checks the
 * command line's placeholders against the command's dependencies. At run time, execute uploads
 * those dependencies to a fresh temp directory on the host and swaps each ${name} argument for the
 * uploaded file's path. It then has the whitelist validator check the rendered command for the
 * task's user before running it and streaming its output. Local and remote connections open lazily
 * on first use, are shared by the helper methods during one execute call, and are closed in its
 * finally block.
 */
package com.torrotro.deployit.plugin.cmd.step;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.api.udm.DeployableArtifact;
import com.torrotro.deployit.plugin.cmd.deployed.DeployedCommand;
import com.torrotro.deployit.plugin.cmd.whitelist.exception.CommandWhitelistException;
import com.torrotro.deployit.plugin.cmd.whitelist.validator.CommandWhitelistValidator;
import com.torrotro.deployit.plugin.cmd.whitelist.validator.CommandWhitelistValidatorHolder;
import com.torrotro.deployit.plugin.overthere.DefaultExecutionOutputHandler;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.overthere.CmdLine;
import com.torrotro.overthere.ConnectionOptions;
import com.torrotro.overthere.Overthere;
import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.xlplatform.satellite.Satellite;
import com.torrotro.xlplatform.satellite.SatelliteAware;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExecuteCommandStep implements SatelliteAware {

    /**
     * Source of the command line text, the dependency artifacts and the container, which every
     * host-related call casts to Host.
     */
    private DeployedCommand command;

    /**
     * Transient connections and context exist only during execute; disconnect closes and clears
     * both connections.
     */
    private transient OverthereConnection localConn;
    private transient OverthereConnection remoteConn;
    private transient ExecutionContext ctx;

    /**
     * Matches only an argument that is wholly a placeholder; for "${run.sh}" group 1 is "run.sh",
     * while "x${run.sh}" does not match and stays literal.
     */
    private Pattern placeHolderPattern = Pattern.compile("\\$\\{(.*)\\}");

    private int order;

    /**
     * Placeholder checking runs here, so a command referring to an unknown dependency fails with
     * IllegalArgumentException when the step is built, not when it runs.
     */
    public ExecuteCommandStep(int order, DeployedCommand deployedCommand) {
        this.order = order;
        this.command = deployedCommand;
        validateCommandLineDependencyPlaceholders();
    }

    /**
     * Newlines become spaces and the text is split on every single space, so "a  b" gives "a", ""
     * and "b". Null or blank text gives an empty list.
     */
    private Iterable<String> getCommandLineArgs() {
        String params = this.command.getCommandLine();
        if (!Strings.nullToEmpty(params).trim().isEmpty()) {
            params = params.replace('\n', ' ');
            return Splitter.on(' ').split(params);
        } else {
            return Lists.newArrayList();
        }
    }

    private void validateCommandLineDependencyPlaceholders() {


        // Uses the same tokenizing as resolveCommandLine, so every placeholder resolved later has
        // passed this name check.
        for (String arg : getCommandLineArgs()) {
            String dependencyRef = extractDependencyRefFromPlaceholderArg(arg);
            if (dependencyRef != null) {
                boolean found = false;
                // Double cast through the raw Set type views the dependencies as
                // DeployableArtifact; names must match exactly, case included.
                for (DeployableArtifact dependency : (Set<DeployableArtifact>) (Set) this.command.getDependencies()) {
                    if (dependency.getName().equals(dependencyRef)) {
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
        Matcher matcher = placeHolderPattern.matcher(arg);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        return null; //non-ph argument
    }

    public String getDescription() {
        return "Execute " + this.command.getName();
    }

    /**
     * Order matters: uploads come first because resolveCommandLine needs their remote paths, and
     * whitelist validation comes before execution. A whitelist rejection, an IOException or a
     * nonzero exit code gives FAIL. Other exceptions propagate, but the finally block still
     * disconnects.
     */
    public StepExitCode execute(ExecutionContext ctx) throws Exception {

        try {
            this.ctx = ctx;

            Map<String, OverthereFile> uploadedDependencies = uploadDependencies();

            CmdLine cmdLine = resolveCommandLine(uploadedDependencies);

            try (DefaultExecutionOutputHandler stdoutHandler = DefaultExecutionOutputHandler.handleStdout(ctx);
                    DefaultExecutionOutputHandler stderrHandler = DefaultExecutionOutputHandler.handleStderr(ctx)) {

                // The OS-specific string is what gets validated and logged, while the CmdLine
                // object itself is what runs.
                String cmdString = cmdLine.toCommandLine(((Host) this.command.getContainer()).getOs(), true);

                CommandWhitelistValidator validator = CommandWhitelistValidatorHolder.getValidatorInstance();
                // Throws CommandWhitelistException to reject; the catch below turns that into a
                // logged FAIL.
                validator.validate(ctx.getTask().getUsername(), cmdString);

                ctx.logOutput("Executing command line : " + cmdString);
                int rc = getRemoteConnection().execute(stdoutHandler, stderrHandler, cmdLine);

                if (rc != 0) {
                    ctx.logError("Command failed with return code " + rc);
                    return StepExitCode.FAIL;
                }
            } catch(CommandWhitelistException | IOException ex) {
                ctx.logError(ex.getMessage());
                return StepExitCode.FAIL;
            }

        } finally {
            disconnect();
        }

        return StepExitCode.SUCCESS;
    }

    /**
     * Returns an empty map when there are no dependencies, and then no remote temp directory is
     * created. Keys are artifact names, the same keys placeholders use. Two artifacts with one
     * name target the same remote file, and the later one wins in the map.
     */
    private Map<String, OverthereFile> uploadDependencies() {

        // upload all dependencies
        Map<String, OverthereFile> uploadedFiles = Maps.newHashMap();

        if (!(this.command.getDependencies() == null) && !this.command.getDependencies().isEmpty()) {

            // A temp file path is turned into a directory, so each execution gets its own upload
            // location.
            OverthereFile tempDir = getRemoteConnection().getTempFile("exec_cmd", ".tmp");
            tempDir.mkdir();

            ctx.logOutput("Uploading " + this.command.getDependencies().size() + " dependent files to " + tempDir.getPath());
            for (DeployableArtifact artifact : (Set<DeployableArtifact>) (Set) this.command.getDependencies()) {
                String name = artifact.getName();
                OverthereFile uploadedFile = tempDir.getFile(name);

                // The artifact's path is opened through the local connection so copyTo can move it
                // across to the remote host.
                OverthereFile localFile = getLocalConnection().getFile(artifact.getFile().getPath());

                localFile.copyTo(uploadedFile);
                ctx.logOutput("Uploaded " + name);
                uploadedFiles.put(name, uploadedFile);


            }
            ctx.logOutput("Uploading done.");
        }
        return uploadedFiles;
    }

    /**
     * Literal arguments pass through unchanged; placeholders become the remote path of the upload
     * with the same name.
     */
    private CmdLine resolveCommandLine(Map<String, OverthereFile> dependencies) {
        CmdLine cmdLine = new CmdLine();
        for (String arg : getCommandLineArgs()) {
            String dependencyRef = extractDependencyRefFromPlaceholderArg(arg);
            if (dependencyRef != null) {
                cmdLine.addArgument(dependencies.get(dependencyRef).getPath());
            } else {
                cmdLine.addArgument(arg);
            }
        }
        return cmdLine;
    }


    /**
     * Created on first use and reused until disconnect clears it.
     */
    private OverthereConnection getLocalConnection() {
        if (this.localConn==null) {
            localConn = Overthere.getConnection("local", new ConnectionOptions());
        }
        return localConn;
    }

    /**
     * Taken from the container host on first use, so the remote connection is opened only once per
     * execute.
     */
    private OverthereConnection getRemoteConnection() {
        if (this.remoteConn==null) {
            remoteConn = ((Host)this.command.getContainer()).getConnection();
        }
        return this.remoteConn;
    }

    /**
     * Fields are nulled after closing so a later execute opens fresh connections.
     */
    private void disconnect() {
        if (this.localConn!=null) {
            this.localConn.close();
        }
        if (this.remoteConn!=null) {
            this.remoteConn.close();
        }

        this.remoteConn = null;
        this.localConn = null;
    }

    public int getOrder() {
        return this.order;
    }

    /**
     * The satellite comes from the container's underlying host.
     */
    @Override
    public Satellite getSatellite() {
        return ((Host)this.command.getContainer()).getHost().getSatellite();
    }

}
