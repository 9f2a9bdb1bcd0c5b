package com.torrotro.deployit.booter.remote.resteasy;

import org.jboss.resteasy.client.ClientResponse;
import org.jboss.resteasy.client.core.ClientErrorInterceptor;

/**
 * Turns an error answer (status 400 and up) into a DeployitClientException with the body the
 * server sent as message, or the status when it sent none. The answer the server's exception mapper
 * marks as no exception (header Deployit-Exception: false, the first commit's marker) goes to the caller:
 * its entity is the call's, such as the deployment validate answers with its validation messages.
 */
public class InternalServerErrorClientResponseInterceptor implements ClientErrorInterceptor {
    /** The body of the last error answer on this thread, for when RESTEasy has consumed it before calling here. */
    public static final ThreadLocal<String> ERROR_MESSAGE = new ThreadLocal<>();

    @Override
    public void handle(ClientResponse<?> response) throws RuntimeException {
        int status = response.getStatus();
        if (status < 400 || "false".equals(response.getResponseHeaders().getFirst("Deployit-Exception"))) {
            return;
        }
        String message;
        try {
            message = response.getEntity(String.class);
        } catch (RuntimeException e) {
            message = ERROR_MESSAGE.get();
        }
        if (message == null || message.isEmpty()) {
            message = status == 401 || status == 403 ? "You were not authenticated correctly, did you use the correct credentials?"
                : "The server answered with HTTP status " + status;
        }
        throw new DeployitClientException(message, status);
    }
}
