package com.torrotro.deployit.booter.remote.resteasy;

import org.jboss.resteasy.client.ClientResponse;
import org.jboss.resteasy.client.core.ClientErrorInterceptor;

/**
 * Turns an error answer (status 400 and up) into a DeployitClientException with the body the
 * server sent as message, or the status when it sent none.
 */
public class InternalServerErrorClientResponseInterceptor implements ClientErrorInterceptor {
    @Override
    public void handle(ClientResponse<?> response) throws RuntimeException {
        int status = response.getStatus();
        if (status < 400) {
            return;
        }
        String message;
        try {
            response.resetStream();
            message = response.getEntity(String.class);
        } catch (RuntimeException e) {
            message = null;
        }
        if (message == null || message.isEmpty()) {
            message = status == 401 || status == 403 ? "You were not authenticated correctly, did you use the correct credentials?"
                : "The server answered with HTTP status " + status;
        }
        throw new DeployitClientException(message, status);
    }
}
