package com.torrotro.deployit.plugin.generic.step;

import com.torrotro.deployit.plugin.generic.freemarker.ArtifactUploader;
import com.torrotro.deployit.plugin.overthere.HostContainer;
import com.torrotro.overthere.OverthereFile;

/** A step that puts files in place on its container's host; an artifact it uploads goes to its working directory. */
public abstract class BaseDeploymentStep extends BaseStep {
    protected BaseDeploymentStep() {
    }

    protected BaseDeploymentStep(Integer order, String description, HostContainer container) {
        super(order, description, container);
    }

    @Override
    protected ArtifactUploader createArtifactUploader() {
        return artifact -> {
            OverthereFile target = getRemoteWorkingDirectory().getFile(artifact.getFile().getName());
            artifact.getFile().copyTo(target);
            return target.getPath();
        };
    }
}
