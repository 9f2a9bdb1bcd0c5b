package com.torrotro.deployit.task.labelparser;

/**
 * Splits a deployment task label into its application, version and environment parts. The
 * implementations here return "" for a part they cannot find.
 */
public interface DeploymentTaskLabelParser {

	// ============================== Method Definitions  ==============================

	/**
	 * application id is extracted from the label and returned
	 * @return  application id
	 */
	public String getApplication();

	/**
	 * deployed application version id is extracted from the label and returned
	 * @return  deployed application version id
	 */
	public String getVersion();

	/**
	 * environment id is extracted from the label and returned
	 * @return  environment id
	 */
	public String getEnvironment();
}
