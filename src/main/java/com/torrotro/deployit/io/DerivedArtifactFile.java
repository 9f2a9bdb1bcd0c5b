/*
 * Wraps a derived artifact as a file whose content is built only when first needed. Its name and
 * folder status come from the source artifact. getLazyFile builds the derived file once, through a
 * SourceArtifactEnricher set up from the default reference config, and caches it, and isResolved
 * reports whether that has happened. Raw streams are refused.
 */
package com.torrotro.deployit.io;

import com.typesafe.config.ConfigFactory;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.plugin.api.udm.artifact.DerivedArtifact;
import com.torrotro.deployit.plugin.api.udm.artifact.FolderArtifact;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.xldeploy.packager.SourceArtifactEnricher;
import com.torrotro.xldeploy.packager.io.StreamerFactory;

import java.io.InputStream;
import java.io.Serializable;

public class DerivedArtifactFile extends ArtifactFile implements ArtifactAwareFile, Serializable {

    private final DerivedArtifact<? extends SourceArtifact> derivedArtifact;
    /**
     * Transient, so after deserialization the derived file is rebuilt on the next access.
     */
    private transient OverthereFile resolvedFile;


    public DerivedArtifactFile(DerivedArtifact<? extends SourceArtifact> derivedArtifact) {
        this.derivedArtifact = derivedArtifact;
    }

    @Override
    public boolean isResolvable() {
        return derivedArtifact.getSourceArtifact() != null && derivedArtifact.getSourceArtifact().getFile() != null;
    }

    @Override
    public InputStream getRawStream() {
        throw new UnsupportedOperationException("Raw stream is not available on derived artifact. Use source artifact or use input stream");
    }


    /**
     * Synchronized so that concurrent first calls create the derived file only once.
     */
    @Override
    protected synchronized OverthereFile getLazyFile() {
        if (resolvedFile == null) {
            SourceArtifactEnricher sae = new SourceArtifactEnricher(StreamerFactory.forConfig(ConfigFactory.defaultReference()));
            resolvedFile = sae.createDerivedFile(derivedArtifact);
        }
        return resolvedFile;
    }

    @Override
    public Artifact underlyingArtifact() {
        return derivedArtifact;
    }

    @Override
    public String getName() {
        // Throws instead of returning null when the source artifact or its file is missing.
        if (isResolvable()) {
            return derivedArtifact.getSourceArtifact().getFile().getName();
        } else {
            throw new RuntimeException("File name is not available because source artifact is not set");
        }
    }

    @Override
    public boolean isFile() {
        // A missing source artifact counts as a file, because instanceof is false for null.
        return !isDirectory();
    }

    @Override
    public boolean isDirectory() {
        return derivedArtifact.getSourceArtifact() instanceof FolderArtifact;
    }

    @Override
    public boolean isResolved() {
        return resolvedFile != null;
    }
}
