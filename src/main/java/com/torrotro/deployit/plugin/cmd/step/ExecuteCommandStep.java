/*
 * Runs a deployed command on its container's host as a deployment step. Construction splits the
 * command line into space-separated arguments and rejects any ${name} placeholder that names no
 * dependency. execute uploads every dependency through a local connection into a new remote temp
 * directory and replaces each placeholder with the uploaded file's remote path. It then passes the
 * rendered command through the current whitelist validator and runs it over the remote connection,
 * sending stdout and stderr to the execution context. Both connections are opened lazily, held in
 * transient fields during one execute call, and closed in its finally block.
 */
package com.torrotro.deployit.plugin.cmd.step;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.local.message.ProductName;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.api.udm.DeployableArtifact;
import com.torrotro.deployit.plugin.cmd.deployed.DeployedCommand;
import com.torrotro.deployit.plugin.cmd.whitelist.validator.CommandWhitelistValidator;
import com.torrotro.deployit.plugin.cmd.whitelist.validator.CommandWhitelistValidatorHolder;
import com.torrotro.deployit.plugin.overthere.DefaultExecutionOutputHandler;
import com.torrotro.overthere.CmdLine;
import com.torrotro.overthere.ConnectionOptions;
import com.torrotro.overthere.Overthere;
import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.xlplatform.satellite.Satellite;
import com.torrotro.xlplatform.satellite.SatelliteAware;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExecuteCommandStep implements SatelliteAware {
    private final DeployedCommand command;
    /**
     * Matches an argument that is entirely of the form ${...}; group 1 is the text between "${"
     * and the closing brace, so "${app.jar}" yields "app.jar".
     */
    private final transient Pattern placeHolderPattern = Pattern.compile("\\$\\{(.*)}");
    private final int order;
    private transient OverthereConnection localConn;
    private transient OverthereConnection remoteConn;
    private transient ExecutionContext ctx;

    private ExecuteCommandStep() {
        // For serialization
        this.command = null;
        this.order = 0;
    }

    public ExecuteCommandStep(int order, DeployedCommand deployedCommand) {
        this.order = order;
        this.command = deployedCommand;
        // Validating here makes an unresolvable placeholder fail when the step is built, before
        // any connection is opened or file uploaded.
        validateCommandLineDependencyPlaceholders();
    }

    /**
     * Returns an empty list when the command line is null, empty or only whitespace. Splitting is
     * on each single space with no trimming, so repeated spaces give empty arguments: "ls  -l"
     * becomes "ls", "", "-l".
     */
    private Iterable<String> getCommandLineArgs() {
        String params = command.getCommandLine();

        if (!Strings.nullToEmpty(params).trim().isEmpty()) {

            // Line breaks are treated as argument separators
            params = params.replace('\n', ' ');

            return Splitter.on(' ').split(params);
        }
        return Lists.newArrayList();
    }

    /**
     * Every placeholder argument must equal the name of some dependency exactly, using
     * case-sensitive equals; other arguments are ignored, and the first unmatched placeholder
     * raises IllegalArgumentException.
     */
    private void validateCommandLineDependencyPlaceholders() {
        for (String arg : getCommandLineArgs()) {
            String dependencyRef = extractDependencyRefFromPlaceholderArg(arg);
            if (dependencyRef != null) {
                boolean found = false;
                // The double cast through the raw Set lets the dependency set be iterated as
                // DeployableArtifact elements.
                for (DeployableArtifact dependency : (Set<DeployableArtifact>) (Set) command.getDependencies()) {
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

    /**
     * Returns null for anything that is not a whole placeholder: because matches() needs the full
     * string, "--file=${a}" is passed through unchanged rather than resolved.
     */
    private String extractDependencyRefFromPlaceholderArg(String arg) {
        Matcher matcher = placeHolderPattern.matcher(arg);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        return null;
    }

    @Override
    public String getDescription() {
        return "Execute " + command.getName();
    }

    /**
     * Returns FAIL on a non-zero exit code or on a RuntimeException or IOException in the inner
     * try, which covers a whitelist rejection. Upload and placeholder resolution sit outside that
     * catch, so their exceptions leave this method after disconnect runs.
     */
    @Override
    public StepExitCode execute(ExecutionContext ctx) {

        try {
            // Stored so uploadDependencies can log through it.
            this.ctx = ctx;

            Map<String, OverthereFile> uploadedDependencies = uploadDependencies();

            CmdLine cmdLine = resolveCommandLine(uploadedDependencies);

            try (DefaultExecutionOutputHandler stdoutHandler = DefaultExecutionOutputHandler.handleStdout(ctx);
                 DefaultExecutionOutputHandler stderrHandler = DefaultExecutionOutputHandler.handleStderr(ctx)
            ) {

                // This string form serves only the whitelist check and the log line; the CmdLine
                // object itself is what the connection executes.
                String cmdString = cmdLine.toCommandLine(command.getContainer().getOs(), true);

                // do validation if enabled.
                commandWhiteListValidation(ctx, cmdString);

                ctx.logMsgOutput(ProductName.DEPLOY, "command.executing.line", cmdString);

                // This reuses the connection opened for uploads when there were dependencies, so
                // the uploaded paths are on the same host.
                int rc = getRemoteConnection().execute(stdoutHandler, stderrHandler, cmdLine);
                if (rc != 0) {
                    ctx.logError("Command failed " +
                            "with return code " + rc);
                    return StepExitCode.FAIL;
                }
            } catch (RuntimeException | IOException ex) {
                ctx.logError(ex.getMessage());
                return StepExitCode.FAIL;
            }
        } finally {
            // Runs on every outcome, including exceptions thrown while uploading or resolving
            // placeholders.
            disconnect();
        }
        return StepExitCode.SUCCESS;
    }

    /**
     * This is where command white list validation happens in EXECUTE phase.
     * @param ctx
     * @param cmdString
     * @throws IOException
     */
    private void commandWhiteListValidation(final ExecutionContext ctx, final String cmdString) throws IOException {
        // When no validator is present, the command runs without any whitelist check.
        final Optional<CommandWhitelistValidator> validator = CommandWhitelistValidatorHolder.getValidatorInstance();
        if (validator.isPresent()) {
            // do validation
            validator.get().validate(ctx.getTask().getUsername(), cmdString);
        } else {
            // skip validation
            ctx.logOutput("Skipping command validation, continuing with deployment");
        }
    }

    /**
     * Returns a map from artifact name to its remote file; with no dependencies it returns an
     * empty map and creates no remote directory. All files land in one directory under the
     * artifact's name, so two artifacts with the same name share one path and the later map entry
     * replaces the earlier.
     */
    private Map<String, OverthereFile> uploadDependencies() {

        Map<String, OverthereFile> uploadedFiles = Maps.newHashMap();

        if (command.getDependencies() != null && !command.getDependencies().isEmpty()) {
            // getTempFile yields a fresh remote path, which mkdir then turns into the upload
            // directory.
            OverthereFile tempDir = getRemoteConnection().getTempFile("exec_cmd", ".tmp");
            tempDir.mkdir();

            ctx.logOutput("Uploading " + command.getDependencies().size() + " dependent files to " + tempDir.getPath());

            for (DeployableArtifact artifact : (Set<DeployableArtifact>) (Set) command.getDependencies()) {
                String name = artifact.getName();
                OverthereFile uploadedFile = tempDir.getFile(name);
                // Each artifact's content is read from its file path through the local connection
                // and copied to the remote side.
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
     * Placeholders become the remote path of the matching uploaded file and other arguments are
     * kept verbatim; "run.sh ${app.jar}" becomes "run.sh" followed by the temp directory's path to
     * app.jar.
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
        if (localConn == null) {
            localConn = Overthere.getConnection("local", new ConnectionOptions());
        }
        return localConn;
    }

    /**
     * Taken from the command's container on first use and reused for upload and execution within
     * one execute call.
     */
    private OverthereConnection getRemoteConnection() {
        if (remoteConn == null) {
            remoteConn = command.getContainer().getConnection();
        }
        return remoteConn;
    }

    /**
     * Clearing the fields makes a later execute call open fresh connections instead of reusing
     * closed ones.
     */
    private void disconnect() {
        if (localConn != null) {
            localConn.close();
        }
        if (remoteConn != null) {
            remoteConn.close();
        }
        localConn = null;
        remoteConn = null;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public Satellite getSatellite() {
        // The satellite is taken from the container's host, binding the step to that host's
        // satellite.
        return command.getContainer().getHost().getSatellite();
    }
}
