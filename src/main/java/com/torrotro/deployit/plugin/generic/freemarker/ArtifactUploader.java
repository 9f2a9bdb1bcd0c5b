package com.torrotro.deployit.plugin.generic.freemarker;

import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;

/** Puts an artifact a template refers to where the script will run, and gives the path it got there. */
public interface ArtifactUploader {
    String upload(Artifact artifact);
}
