package com.torrotro.deployit.task.archive;

/**
 * Callback interface for retrieving one task at a time.
 */
public interface TaskCallback {

	/**
	 * Receives one archived task per call.
	 */
	void doWithTask(ArchivedTask task);

}
