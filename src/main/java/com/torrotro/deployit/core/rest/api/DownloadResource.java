/*
 * Keeps files awaiting download under random UUID tokens in a concurrent map. register stores a
 * file with its work directory and content type, and a GET with the token streams the file as an
 * attachment.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.repository.WorkDir;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.springframework.stereotype.Controller;

/**
 * Files that a request wrote for download (reports, exports): register gives a token, and
 * /internal/download/{token} hands the file out once, then deletes its work directory.
 */
@Controller
@Path("/internal/download")
public class DownloadResource {

    /**
     * Slots are file, work directory and content type, in that order, and download casts them by
     * this index order.
     */
    private final Map<String, Object[]> downloads = new ConcurrentHashMap<>();

    public String register(File file, WorkDir workDir, String contentType) {
        String token = UUID.randomUUID().toString();
        downloads.put(token, new Object[]{file, workDir, contentType});
        return token;
    }

    @GET
    @Path("{token}")
    public Response download(@PathParam("token") String token) {
        // Using remove rather than get makes a token single-use, so a repeat or a racing request
        // gets not found.
        Object[] download = downloads.remove(token);
        if (download == null) {
            throw new NotFoundException("No download with token [%s]", token);
        }
        File file = (File) download[0];
        // The copy runs later, when the response body is written, and the finally deletes the work
        // directory even if copying throws.
        StreamingOutput content = out -> {
            try {
                Files.copy(file.toPath(), out);
            } finally {
                ((WorkDir) download[1]).delete();
            }
        };
        return Response.ok(content, (String) download[2])
                .header("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"").build();
    }
}
