/*
 * Unchecked exception that carries a server error message to the client; toString shows only that
 * message, without the class name.
 */
package com.torrotro.deployit.core.api.resteasy;

public class DeployitClientException extends RuntimeException {
	public DeployitClientException(String message) {
		super(message);
	}

	@Override
	public String toString() {
		return getMessage();
	}
}
