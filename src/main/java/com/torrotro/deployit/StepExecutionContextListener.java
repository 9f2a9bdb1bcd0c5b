package com.torrotro.deployit;

/**
 * Interface that provides optional operations that can be implemented on attribute values in the context of a
 * {@link StepExecutionContext}.
 */
public interface StepExecutionContextListener {
	/**
	 * Post-destruction callback method that is called when the execution context is destroyed.
	 */
	void contextDestroyed();
}
