package com.torrotro.deployit.plugin.wmq.utils;

/**
 * This class extends {@link Exception} class which is used in callers as checked Exception.
 *
 *
 */
public class MQPluginException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked, so callers must catch or declare it; only a message is kept, never a cause.
	 */
	public MQPluginException(String message) {
		super(message);
	}

}
