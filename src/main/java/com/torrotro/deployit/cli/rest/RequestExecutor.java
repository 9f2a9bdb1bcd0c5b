/*
 * Sends a request through the communicator and turns the response into a string or an unchecked
 * exception. A 200 returns the body text and a 204 returns the response's own string form. Any
 * other status throws a RuntimeException that carries the reason phrase, plus the body if one can
 * be read. I/O failures are rethrown wrapped in RuntimeException.
 */
package com.torrotro.deployit.cli.rest;

import com.google.common.io.CharStreams;
import com.torrotro.deployit.booter.remote.DeployitCommunicator;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class RequestExecutor {

    private DeployitCommunicator communicator;

    public RequestExecutor(DeployitCommunicator communicator) {
        this.communicator = communicator;
    }

    public String execute(HttpUriRequest req) {
        HttpResponse response;
        try {
            response = communicator.execute(req);
            final int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                return getContent(response);
            } else if (statusCode == 204) {
                // A 204 carries no body to read, so the response description is returned instead.
                return response.toString();
            } else {
                StringBuilder errorMessage = new StringBuilder(response.getStatusLine().getReasonPhrase());
                // A failed body read is ignored so the reason phrase still reaches the caller; a
                // readable body gives, for example, "Not Found: item missing".
                try {
                    final String responseContent = getContent(response);
                    if (!responseContent.isEmpty()) {
                        errorMessage.append(": ").append(responseContent);
                    }
                } catch (RuntimeException ignored) {
                }
                throw new RuntimeException(errorMessage.toString());
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private String getContent(HttpResponse response) {
        try (InputStream stream = response.getEntity().getContent();
             Reader inputStreamReader = new InputStreamReader(stream)) {
            return CharStreams.toString(inputStreamReader);
        } catch (IOException | UnsupportedOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
