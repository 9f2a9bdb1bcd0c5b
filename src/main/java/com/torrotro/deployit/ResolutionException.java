package com.torrotro.deployit;

/**
 * Thrown when a change cannot be resolved into steps, e.g. a template variable without a value.
 */
public class ResolutionException extends RuntimeException {

	public ResolutionException(String message) {
		super(message);
	}

	public ResolutionException(String message, Throwable cause) {
		super(message, cause);
	}
}
