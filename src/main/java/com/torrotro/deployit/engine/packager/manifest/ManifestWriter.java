package com.torrotro.deployit.engine.packager.manifest;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Interface that creates manifest elements from deployables/middleware resources
 */
public interface ManifestWriter {
    /**
     * Writes general manifest information
     * 
     * @param application the package's appliation
     * @param version the package's version
     */
    public void addHeader(String application, String version);
    
    /**
     * Adds non-deployable (middleware) element
     * 
     * @param entryName full-path entry name
     * @param type name of the resource's CI type
     * @param values values which should be included
     */
    public void addResourceEntry(String entryName, String type, Map<String, String> values);
    
    /**
     * Adds deployable artifact
     * 
     * @param entryName full-path entry name
     * @param type name of the resource's CI type
     * @param values values which should be included
     */
    public void addArtifactEntry(String entryName, String type, Map<String, String> values);
    
    /**
     * Adds deployable artifact
     *
     * @param entryName full-path entry name
     * @param type name of the resource's CI type
     * @param values values which should be included
     * @param ciName the CI's name
     */
    public void addArtifactEntry(String entryName, String type, Map<String, String> values, String ciName);
    
    /**
     * Writes the manifest to the output stream
     * 
     * @param stream stream to write into
     * @return stream supplied
     */
    public <T extends OutputStream> T writeTo(T stream) throws IOException;
}
