package com.torrotro.deployit.plugin.jbossdm.step;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.StagedFile;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereFile;

import java.io.Serializable;

/** An artifact's file that was not staged: copied to the host when the step runs. */
@SuppressWarnings("serial")
public class JustInTimeFile implements StagedFile, Serializable {
    private final Artifact artifact;

    public JustInTimeFile(Artifact artifact) {
        this.artifact = artifact;
    }

    @Override
    public OverthereFile get(OverthereConnection connection, ExecutionContext ctx) {
        OverthereFile target = connection.getTempFile(artifact.getFile().getName());
        ctx.logOutput("Uploading " + artifact.getName() + " to " + target.getPath());
        artifact.getFile().copyTo(target);
        return target;
    }
}
