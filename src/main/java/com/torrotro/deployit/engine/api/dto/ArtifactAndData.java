/*
 * Holds an artifact configuration item with its file name and raw bytes.
 */
package com.torrotro.deployit.engine.api.dto;

import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * An artifact configuration item uploaded together with the content of its file.
 */
public class ArtifactAndData extends AbstractDto {
    private Artifact artifact;
    private String filename;
    private byte[] data;

    /**
     * The no-arg constructor leaves every field null for binding code to fill.
     */
    public ArtifactAndData() {
    }

    public ArtifactAndData(Artifact artifact, String filename, byte[] data) {
        this.artifact = artifact;
        this.filename = filename;
        this.data = data;
    }

    public Artifact getArtifact() {
        return artifact;
    }

    public String getFilename() {
        return filename;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Wraps the same byte array in a new stream starting at offset 0 on each call, so the data can
     * be read more than once; null data throws a NullPointerException here.
     */
    public InputStream getDataInputStream() {
        return new ByteArrayInputStream(data);
    }
}
