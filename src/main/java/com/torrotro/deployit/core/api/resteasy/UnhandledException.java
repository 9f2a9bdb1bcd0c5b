/*
 * Unchecked exception for a failure reported by the server; getMessage and toString give "type:
 * message".
 */
package com.torrotro.deployit.core.api.resteasy;

public class UnhandledException extends RuntimeException {
	private final String cause;

	public UnhandledException(String cause, String message) {
		super(message);
		this.cause = cause;
	}

	@Override
	public String getMessage() {
		return cause + ": " + super.getMessage();
	}

	@Override
	public String toString() {
		return getMessage();
	}
}
