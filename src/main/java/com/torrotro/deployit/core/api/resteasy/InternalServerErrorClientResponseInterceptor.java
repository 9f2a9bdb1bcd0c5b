/*
 * Intercepts error responses on the RESTEasy client side and turns marker headers into exceptions.
 * A "Deployit-Exception: true" header becomes DeployitClientException. An "Unhandled-Exception:
 * true" header becomes UnhandledException, naming the type from Exception-Type. Each uses the
 * response body as its message.
 */
package com.torrotro.deployit.core.api.resteasy;

import org.jboss.resteasy.client.ClientResponse;
import org.jboss.resteasy.client.core.ClientErrorInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts a Deployit Exception back to a {@link DeployitClientException}
 */
public class InternalServerErrorClientResponseInterceptor implements ClientErrorInterceptor {
	private static final Logger logger = LoggerFactory.getLogger(InternalServerErrorClientResponseInterceptor.class);

	@Override
	public void handle(ClientResponse<?> response) throws DeployitClientException {
		logger.info("Handling Error Response, status code: {}", response.getStatus());

		// The Deployit check runs first, so a response carrying both headers throws
		// DeployitClientException. With neither header the method returns normally.
		tryDeployitException(response);
		tryUnhandledException(response);
		// fall through
	}

	private void tryUnhandledException(ClientResponse<?> response) {
		if ("true".equals(response.getHeaders().getFirst("Unhandled-Exception"))) {
			logger.debug("Found unhandled header");
			String type = (String) response.getHeaders().getFirst("Exception-Type");
			// The body is read as a String only once a marker header has been found.
			String message = response.getEntity(String.class);
			throw new UnhandledException(type, message);
		}
	}

	private void tryDeployitException(ClientResponse<?> response) {
		if ("true".equals(response.getHeaders().getFirst("Deployit-Exception"))) {
			logger.debug("Found Deployit header");
			String message = response.getEntity(String.class);
			throw new DeployitClientException(message);
		}
	}
}
