package com.torrotro.deployit;

/**
 * Interface which provides methods on the plan execution. Instances of this class are provided
 * when executing {@link Step Steps}.
 * <p/>
 * This interface provides operations to log output and allow to share data among {@code Step} instances for the same plan.
 */
public interface StepExecutionContext {
	/**
	 * Output a text message as a notification.
	 *
	 * @param message The message to deliver
	 */
	void logOutput(String message);

	/**
	 * Delivers an error notification message
	 *
	 * @param message The notification message
	 */
	void logError(String message);

	/**
	 * Delivers an error notification
	 *
	 * @param message The error message
	 * @param cause   A reference to an exception.
	 */
	void logError(String message, Throwable cause);

	/**
	 * Retrieves an attribute from the <strong>execution</strong> scope.
	 *
	 * @param name The attribute name
	 * @return The attribute value if available, <tt>null</tt> otherwise
	 */
	Object getAttribute(String name);

	/**
	 * Stores an attribute in the <strong>execution</strong> scope.
	 * <p/>
	 * If the {@link StepExecutionContextListener} interface is implemented,
	 * {@link StepExecutionContextListener#contextDestroyed()} will be called when the execution
	 * context is destroyed
	 *
	 * @param name  The attribute name
	 * @param value The attribute value
	 */
	void setAttribute(String name, Object value);
}
