/*
 * Wraps a RESTEasy client Response so that an error status is passed to
 * InternalServerErrorClientResponseInterceptor as soon as the wrapper is built; the wrapper then
 * reads the entity and releases the connection. The static getEntity does construction and reading
 * in one call.
 */
package com.torrotro.deployit.cli.rest;

import com.torrotro.deployit.booter.remote.resteasy.InternalServerErrorClientResponseInterceptor;

import javax.ws.rs.core.Response;

import org.jboss.resteasy.client.ClientResponse;
import org.jboss.resteasy.client.core.BaseClientResponse;

public class ResponseExtractor {

    private final ClientResponse<?> response;

    public static <T> T getEntity(Response response) {
        return new ResponseExtractor(response).<T>getEntity();
    }

    public ResponseExtractor(Response response) {
        // Any Response that is not a ClientResponse is rejected before the status check.
        if (!(response instanceof ClientResponse)) {
            throw new IllegalArgumentException("Not a client response: " + response);
        }
        this.response = (ClientResponse) response;
        checkResponse();
    }

    private void checkResponse() {
        int status = response.getStatus();
        if (notOk(status)) {
            new InternalServerErrorClientResponseInterceptor().handle(response);
        }
    }

    /**
     * True for statuses 400 through 698, such as 404 or 500; 200 and 302 fall outside this range.
     */
    private static boolean notOk(int status) {
        return 399 < status && status < 699;
    }

    /**
     * The finally block releases the connection whether or not reading the entity succeeds.
     */
    public <T>T getEntity() {
        try {
            return ((BaseClientResponse<T>) response).getEntity();
        } finally {
            close();
        }
    }

    /**
     * Uses the same range as checkResponse, so this is true exactly when the constructor found no
     * error status.
     */
    public boolean isValidResponse() {
        return !notOk(response.getStatus());
    }

    public void close() {
        ((BaseClientResponse) response).releaseConnection();
    }

}
