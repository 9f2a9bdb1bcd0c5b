package com.torrotro.deployit.core.api.dto;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * An artifact configuration item as the 3.x API sends it, with the content of its file.
 */
@XmlRootElement(name = "artifact-and-data")
public class ArtifactAndData extends AbstractDTO {
    private Artifact artifact;
    private byte[] data;

    public ArtifactAndData() {
    }

    public ArtifactAndData(Artifact artifact, byte[] data) {
        this.artifact = artifact;
        this.data = data;
    }

    public Artifact getArtifact() {
        return artifact;
    }

    public byte[] getData() {
        return data;
    }
}
