package com.torrotro.deployit.plugin.generic.freemarker;

import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;

/**
 * Wraps configuration items for templates; an artifact's file shows as the path the uploader put it
 * at (or its own path when there is no uploader), and passwords can be masked.
 */
public class CiAwareObjectWrapper extends com.torrotro.deployit.plugin.freemarker.CiAwareObjectWrapper {
    private final ArtifactUploader uploader;

    public CiAwareObjectWrapper() {
        this(null, false);
    }

    public CiAwareObjectWrapper(ArtifactUploader uploader, boolean maskPasswords) {
        super(maskPasswords);
        this.uploader = uploader;
    }

    public String artifactPath(Artifact artifact) {
        return uploader == null ? artifact.getFile().getPath() : uploader.upload(artifact);
    }
}
