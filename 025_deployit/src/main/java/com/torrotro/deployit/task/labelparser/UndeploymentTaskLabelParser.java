package com.torrotro.deployit.task.labelparser;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.task.Task;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UndeploymentTaskLabelParser implements DeploymentTaskLabelParser {

	// ============================== Instance Variable Declaration  ==============================

	/**
	 * pattern matcher instance created for undeployment task label
	 */
	private Matcher matcher;

	/**
	 * matched boolean flag, whether the input task label confirms to the standard expected format
	 */
	private boolean matched;

	// ============================== Constructor  ==============================

	/**
	 * Constructor needs the input task label to return the parsed information with other
	 * public methods defined. Label creates a regular pattern matcher. It is the responsibility of
	 * calling application to make sure that task is of type undeployment task.
	 *
	 * @throws		IllegalArgumentException in case task label doesn't conform
	 * 				to the standard expected label format
	 */
	public UndeploymentTaskLabelParser(String taskLabel) {
		// Each %s becomes a greedy (.*) group, anchored at both ends. When separators repeat in
		// the label, earlier groups take as much text as they can. Regex metacharacters in the
		// format are not escaped.
		String packageRegex = "^" + Task.UNDEPLOYMENT_TASK_LABEL_FORMAT.replaceAll("%s", "(.*)") + "$";

		Pattern packagePattern = Pattern.compile(packageRegex);
		this.matcher = packagePattern.matcher(taskLabel);
		// The anchors make find() match the whole label. Its groups stay available to the getters
		// below.
		this.matched = this.matcher.find();
		// It throws IllegalArgumentException on a mismatch, so matched is always true once
		// constructed.
		Preconditions.checkArgument(this.matched, String.format("task label %s doesn't conform to the standard format %s", taskLabel, Task.UNDEPLOYMENT_TASK_LABEL_FORMAT));
	}


	// ============================== Method Implementations  ==============================

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getApplication() {
		// just return the first occurance of group in the current find for a match
		if(this.matched && this.matcher.groupCount() > 0) {
			// Groups map to %s placeholders in order. A missing placeholder yields "".
			return this.matcher.group(1);
		}
		return "";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getVersion() {
		if(this.matched && this.matcher.groupCount() > 1) {
			return this.matcher.group(2);
		}
		return "";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getEnvironment() {
		if(this.matched && this.matcher.groupCount() > 2) {
			return this.matcher.group(3);
		}
		return "";
	}
}
