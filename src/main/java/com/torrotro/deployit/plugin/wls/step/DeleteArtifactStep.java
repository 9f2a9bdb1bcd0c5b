/*
 * One step connects to a host, deletes the file or directory at the remote path together with its
 * contents, and succeeds whether or not anything was there. Its host and path getters supply the
 * key ArtifactDeploymentContributor uses to keep a delete from being planned twice.
 */
package com.torrotro.deployit.plugin.wls.step;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereFile;

/** Deletes an uploaded artifact from a host; an artifact already gone is not an error. */
@SuppressWarnings("serial")
public class DeleteArtifactStep implements Step {
    private final int order;
    private final Host host;
    private final String remotePath;

    public DeleteArtifactStep(int order, Host host, String remotePath) {
        this.order = order;
        this.host = host;
        this.remotePath = remotePath;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public String getDescription() {
        return "Delete " + remotePath + " from " + host.getName();
    }

    @Override
    public StepExitCode execute(ExecutionContext ctx) throws Exception {
        try (OverthereConnection connection = host.getConnection()) {
            OverthereFile target = connection.getFile(remotePath);
            if (target.exists()) {
                // Recursive, so a directory is removed with everything in it.
                target.deleteRecursively();
                ctx.logOutput("Deleted " + remotePath);
            } else {
                ctx.logOutput(remotePath + " is already gone");
            }
            // Any exception from connecting or deleting propagates out of execute rather than
            // becoming a FAIL code.
            return StepExitCode.SUCCESS;
        }
    }

    public Host getHost() {
        return host;
    }

    public String getRemotePath() {
        return remotePath;
    }
}
