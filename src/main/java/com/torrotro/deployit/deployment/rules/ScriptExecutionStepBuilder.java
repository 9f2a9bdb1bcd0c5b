/*
 * Builder exposing a description setter that keeps no state, accepting any value, including null.
 */
package com.torrotro.deployit.deployment.rules;

public class ScriptExecutionStepBuilder {

	public void setDescription(String description) {
		// intentionally does nothing
	}

}
