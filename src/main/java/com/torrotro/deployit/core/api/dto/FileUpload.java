package com.torrotro.deployit.core.api.dto;

import java.io.InputStream;
import javax.ws.rs.FormParam;
import org.jboss.resteasy.annotations.providers.multipart.PartType;

/**
 * The multipart form of an uploaded package: its content in the "fileData" part.
 */
public class FileUpload {
    @FormParam("fileData")
    @PartType("application/octet-stream")
    private InputStream fileData;

    public InputStream getFileData() {
        return fileData;
    }

    public void setFileData(InputStream fileData) {
        this.fileData = fileData;
    }
}
