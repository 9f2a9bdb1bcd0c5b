/*
 * Wraps a RESTEasy client response, checks its status once at construction, then exposes the
 * entity cast to whatever type the caller expects; the static getEntity builds the wrapper and
 * reads the entity in one step.
 */
package com.torrotro.deployit.cli.rest;

import com.torrotro.deployit.core.api.resteasy.InternalServerErrorClientResponseInterceptor;

import javax.ws.rs.core.Response;

import org.jboss.resteasy.client.ClientResponse;
import org.jboss.resteasy.client.core.BaseClientResponse;

public class ResponseExtractor {

    private final ClientResponse<?> response;

    public static <T> T getEntity(Response response) {
        return new ResponseExtractor(response).getEntity();
    }

    @SuppressWarnings("unchecked")
    public ResponseExtractor(Response response) {
        if (!(response instanceof ClientResponse)) {
            // Only client responses carry the status and entity this class reads, so any other
            // Response is rejected up front.
            throw new IllegalArgumentException("Not a client response: " + response);
        }
        this.response = (ClientResponse<?>) response;
        checkResponse();
    }

    private void checkResponse() {
        if (isNotOkStatus(response.getStatus())) {
            // Error-status responses reach the interceptor before the constructor returns, ahead
            // of any entity access.
            new InternalServerErrorClientResponseInterceptor().handle(response);
        }
    }

    private boolean isNotOkStatus(int status) {
        // Both bounds are exclusive, so 400 through 698 count as errors: 404 or 500 qualifies,
        // while 399 or 699 does not.
        return 399 < status && status < 699;
    }

    @SuppressWarnings("unchecked")
    public <T> T getEntity() {
        // The cast to T is unchecked, so a wrong expected type surfaces as a ClassCastException
        // where the caller assigns the result.
        return (T) ((BaseClientResponse<?>) response).getEntity();
    }

    public boolean isValidResponse() {
        return !isNotOkStatus(response.getStatus());
    }
}
