/*
 * Downloads a server resource into a local file through the communicator's HTTP client.
 * writeResourceToLocalFile sends a GET to the communicator's host and picks a path from the status
 * code: on 200 it hands the response to writeFile, which streams the body to disk. Any other
 * status raises a DeployitClientException. The response entity is released in every case once the
 * call ends.
 */
package com.torrotro.deployit.cli.help;

import com.google.common.io.ByteStreams;
import com.torrotro.deployit.booter.remote.DeployitCommunicator;
import com.torrotro.deployit.booter.remote.resteasy.DeployitClientException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Defines the helper functions for exporting a package
 */
public class ExportHelp {
    private DeployitCommunicator communicator;

    public ExportHelp(DeployitCommunicator communicator) {
        this.communicator = communicator;
    }

    /**
     * Writes a given resource to a local file.
     *
     * @param filePath The file path to write the file to
     * @param resourceURL The resource (URL) to write to a file
     * @return 1 when the file was written
     * @throws IOException
     */
    public long writeResourceToLocalFile(String filePath, String resourceURL) throws IOException {
        HttpResponse response = null;
        try {
            // The slash turns the given resource into a path under the host passed to execute, so
            // "repository/x" is requested as "/repository/x".
            HttpGet httpGet = new HttpGet("/" + resourceURL);
            response = communicator.httpClient().execute(communicator.getHttpClientHolder().getHost(), httpGet);
            int statusCode = response.getStatusLine().getStatusCode();

            switch (statusCode) {
                case HttpStatus.SC_OK:
                    return writeFile(filePath, response);
                // A 401 and a 403 fall through to the same credentials message, keeping the status
                // code.
                case HttpStatus.SC_UNAUTHORIZED:
                case HttpStatus.SC_FORBIDDEN:
                    throw new DeployitClientException("You were not authenticated correctly, did you use the correct credentials?", statusCode);
                default:
                    // The status line is only the fallback message; when the response has a body,
                    // that body text replaces it.
                    String errorMessage = "An error occured: " + response.getStatusLine();
                    if (response.getEntity() != null) {
                        errorMessage = EntityUtils.toString(response.getEntity());
                    }
                    throw new DeployitClientException(errorMessage, statusCode);
            }
        } finally {
            // Consuming in finally frees the connection whether the file was written or an
            // exception was thrown; response stays null only if execute itself failed.
            if (response != null) {
                EntityUtils.consume(response.getEntity());
            }
        }
    }

    /**
     * The return value is always 1, and any I/O failure while opening, reading or copying is
     * reported as a new IOException naming the target path.
     */
    private static long writeFile(String filePath, HttpResponse response) throws IOException {
        try (FileOutputStream outputResourceFile = new FileOutputStream(filePath);
                InputStream content = response.getEntity().getContent()) {
            ByteStreams.copy(content, outputResourceFile);
            return 1L;
        } catch (IOException outputFileException) {
            throw new IOException(String.format("The file at %s could not be created.", filePath));
        }
    }
}
