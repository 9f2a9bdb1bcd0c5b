package com.torrotro.deployit.core.api.dto;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A configuration item that is an artifact, with the name of its file.
 */
@XmlRootElement(name = "artifact")
public class ArtifactDto extends ConfigurationItemDto {

    private String filename;

    public ArtifactDto() {
    }

    public ArtifactDto(String type) {
        super(type);
    }

    @XmlAttribute
    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }
}
