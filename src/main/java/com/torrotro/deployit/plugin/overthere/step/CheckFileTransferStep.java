/*
 * Runs as a step that checks whether files can be uploaded to a host. It opens the host's
 * connection, writes a short UTF-8 text file to a remote temporary file and then checks that the
 * file is readable. Any exception from connecting, writing or checking is logged and turned into a
 * FAIL exit code instead of propagating. Through SatelliteAware it also reports the host's
 * satellite.
 */
package com.torrotro.deployit.plugin.overthere.step;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.overthere.DefaultExecutionOutputHandler;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.util.OverthereUtils;
import com.torrotro.xlplatform.satellite.Satellite;
import com.torrotro.xlplatform.satellite.SatelliteAware;

public class CheckFileTransferStep implements SatelliteAware {

    private final Host host;
    /**
     * Name used in messages: the host's address property when the host has one, otherwise the
     * host's name.
     */
    private final String hostname;

    public CheckFileTransferStep(Host host) {
        this.host = host;
        if (host.hasProperty("address")) {
            this.hostname = (String) host.getProperty("address");
        } else {
            this.hostname = host.getName();
        }
    }

    @Override
    public String getDescription() {
        return "Check whether XL Deploy can transfer files to " + hostname;
    }

    @Override
    public int getOrder() {
        return 50;
    }

    @Override
    public StepExitCode execute(ExecutionContext ctx) throws Exception {
        // The resources close in reverse order of opening, so the connection closes before the
        // output handlers, whether the block succeeds or fails.
        try (DefaultExecutionOutputHandler stdoutHandler = DefaultExecutionOutputHandler.handleStdout(ctx);
             DefaultExecutionOutputHandler stderrHandler = DefaultExecutionOutputHandler.handleStderr(ctx);
             OverthereConnection connection = host.getConnection()) {

            ctx.logOutput("Uploading file to the temporary directory...");
            OverthereFile uploadedFile = uploadFile(connection);

            ctx.logOutput("Checking read permission of uploaded file...");
            tryCanGetFilePermissions(uploadedFile);

            ctx.logOutput("Successfully transferred files to " + hostname + ".");

            return StepExitCode.SUCCESS;

        } catch (Exception exc) {
            ctx.logError("Cannot transfer files to " + hostname + ". Please check the connection settings.", exc);
            return StepExitCode.FAIL;
        }
    }

    private static OverthereFile uploadFile(OverthereConnection connection) {
        // The remote temporary file is named from the given prefix and suffix.
        OverthereFile fileToUpload = connection.getTempFile("hostconnection-remote", ".txt");
        OverthereUtils.write("Contents of host connection test file", "UTF-8", fileToUpload);
        return fileToUpload;
    }

    private static void tryCanGetFilePermissions(OverthereFile uploadedFile) {
        // An unreadable file is reported by throwing, and the catch in execute turns that into
        // FAIL.
        if (!uploadedFile.canRead()) {
            throw new RuntimeException("Cannot check read permission for file just uploaded");
        }
    }

    @Override
    public Satellite getSatellite() {
        return host.getSatellite();
    }
}
