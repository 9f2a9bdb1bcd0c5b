/*
 * Lists the importable package files, with one "file" element per entry directly under the
 * "importable-packages" root and no wrapper element.
 */
package com.torrotro.deployit.core.api.dto;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The package files the server can import.
 */
@XmlRootElement(name = "importable-packages")
public class ImportablePackages extends AbstractDTO {

    private List<String> files = new ArrayList<>();

    @XmlElement(name = "file")
    public List<String> getFiles() {
        return files;
    }

    /**
     * Stores the given list itself without copying it.
     */
    public void setFiles(List<String> files) {
        this.files = files;
    }
}
