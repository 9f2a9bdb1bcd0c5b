/*
 * A deployment step that opens a connection to the host, clears the target path and copies the
 * artifact's file there, then logs the upload and reports success. Order, description and target
 * come from the constructor values, and getHost and getRemotePath expose where the file goes.
 */
package com.torrotro.deployit.plugin.wls.step;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.api.udm.DeployableArtifact;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereFile;

/** Copies the file of an artifact to a path on a host (the staging directory of a nostage deployment), replacing what is there. */
@SuppressWarnings("serial")
public class UploadArtifactStep implements Step {
    private final int order;
    private final Host host;
    private final DeployableArtifact artifact;
    private final String remotePath;

    public UploadArtifactStep(int order, Host host, DeployableArtifact artifact, String remotePath) {
        this.order = order;
        this.host = host;
        this.artifact = artifact;
        this.remotePath = remotePath;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public String getDescription() {
        return "Upload " + artifact.getName() + " to " + remotePath + " on " + host.getName();
    }

    @Override
    public StepExitCode execute(ExecutionContext ctx) throws Exception {
        // Try-with-resources closes the connection both on return and when a delete or copy
        // throws; such exceptions leave execute unchanged, not as a failure exit code.
        try (OverthereConnection connection = host.getConnection()) {
            OverthereFile target = connection.getFile(remotePath);
            // Missing parent directories are created first so that copyTo has a directory to write
            // into.
            target.getParentFile().mkdirs();
            // An existing file or directory tree at the target is removed whole, so the copy never
            // lands inside or beside an earlier upload.
            if (target.exists()) {
                target.deleteRecursively();
            }
            artifact.getFile().copyTo(target);
            ctx.logOutput("Uploaded " + artifact.getFile().getName() + " to " + remotePath);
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
