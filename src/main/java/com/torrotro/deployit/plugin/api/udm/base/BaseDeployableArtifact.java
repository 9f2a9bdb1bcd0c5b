/*
 * Deployable base for artifacts whose content is a file or folder, pairing that content with the
 * settings for placeholder scanning. The resolved file is held in a transient field outside the
 * persisted properties, while the URI, checksum and found placeholders are properties. Getters and
 * setters expose these through the DeployableArtifact interface.
 */
package com.torrotro.deployit.plugin.api.udm.base;

import com.torrotro.deployit.plugin.api.udm.DeployableArtifact;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.overthere.OverthereFile;

import java.util.HashSet;
import java.util.Set;

/** Base of the deployable artifact classes; the file is set when the content is resolved, it is not a property. */
@Metadata(virtual = true, description = "A deployable with file content.")
public class BaseDeployableArtifact extends BaseDeployable implements DeployableArtifact {
    /**
     * Transient and not annotated, so it is dropped on serialization and is null until setFile is
     * called once the content is resolved.
     */
    private transient OverthereFile file;

    @Property(required = false, hidden = true, description = "The URI of the content.")
    private String fileUri;

    /**
     * Read through getChecksum only; this class has no setter, so it changes only through property
     * handling.
     */
    @Property(required = false, category = "Advanced", description = "The checksum of the content: a deployed of changed content is updated.")
    private String checksum;

    /**
     * Starts empty; getPlaceholders returns this same set, not a copy, so a caller's additions
     * change this artifact's state.
     */
    @Property(required = false, description = "The placeholders found in the content.")
    private Set<String> placeholders = new HashSet<>();

    /**
     * The field itself starts null; the pattern in defaultValue applies only through property
     * defaults, and it accepts names such as app.properties but not app.jar.
     */
    @Property(required = false, category = "Advanced", defaultValue = ".+\\.(cfg|conf|config|ini|properties|props|txt|xml)",
            description = "The files whose names match are scanned for placeholders.")
    private String textFileNamesRegex;

    @Property(required = false, category = "Advanced", description = "The files whose paths match are not scanned.")
    private String excludeFileNamesRegex;

    /**
     * The field initializer mirrors defaultValue, so scanning stays on even when property defaults
     * are not applied.
     */
    @Property(required = false, category = "Advanced", defaultValue = "true", description = "Scan the content for placeholders.")
    private boolean scanPlaceholders = true;

    @Override
    public OverthereFile getFile() {
        return file;
    }

    @Override
    public void setFile(OverthereFile file) {
        this.file = file;
    }

    @Override
    public String getFileUri() {
        return fileUri;
    }

    @Override
    public void setFileUri(String fileUri) {
        this.fileUri = fileUri;
    }

    @Override
    public String getChecksum() {
        return checksum;
    }

    @Override
    public Set<String> getPlaceholders() {
        return placeholders;
    }

    @Override
    public void setPlaceholders(Set<String> placeholders) {
        this.placeholders = placeholders;
    }

    @Override
    public String getTextFileNamesRegex() {
        return textFileNamesRegex;
    }

    @Override
    public String getExcludeFileNamesRegex() {
        return excludeFileNamesRegex;
    }
}
