/*
 * Describes a container that is also a staging target, holding settings for how many steps to
 * generate, how much log to produce and how long each step waits. Its connection is a fresh
 * DummyOverthereConnection on every call, so no real host is reached. Its staging directory is
 * whatever was configured and may be null.
 */
package com.torrotro.deployit.plugin.test.v3;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.overthere.test.DummyOverthereConnection;
import com.torrotro.deployit.plugin.api.flow.StagingTarget;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseContainer;
import com.torrotro.overthere.OverthereConnection;

public class DummyContainer extends BaseContainer implements StagingTarget {
	private int anIntProperty;

	@Property(description = "Number of steps to generate")
	private int numberOfSteps;
	@Property(description = "Amount of log generated in KBytes")
	private int amountOfKBLogFiles;
	@Property(description = "Amount of time in milliseconds each step will wait before continuing")
	private int stepDelayTimeInMilliSeconds;
	/**
	 * Starts at 10, the upper bound that the setter enforces.
	 */
	@Property(required = false, description = "Number of blocks for create steps")
	private Integer numberOfCreateStepBlocks = 10;

	@Property(category = "Advanced", description = "Directory into which staged files are stored. Will be cleaned up when the task is finished.", required = false)
	private String stagingDirectoryPath;

	public int getNumberOfSteps() {
		return numberOfSteps;
	}

	public void setNumberOfSteps(int numberOfSteps) {
		this.numberOfSteps = numberOfSteps;
	}

	public int getAmountOfKBLogFiles() {
		return amountOfKBLogFiles;
	}

	public void setAmountOfKBLogFiles(int amountOfKBLogFiles) {
		this.amountOfKBLogFiles = amountOfKBLogFiles;
	}

	public int getStepDelayTimeInMilliSeconds() {
		return stepDelayTimeInMilliSeconds;
	}

	public void setStepDelayTimeInMilliSeconds(int stepDelayTimeInSeconds) {
		this.stepDelayTimeInMilliSeconds = stepDelayTimeInSeconds;
	}

	public Integer getNumberOfCreateStepBlocks() {
		return numberOfCreateStepBlocks;
	}

	/**
	 * Accepts only 1 to 10 inclusive: 0 or 11 makes Checks.checkArgument reject the value before
	 * the field changes, and a null argument fails with a NullPointerException when unboxed for
	 * the comparison.
	 */
	public void setNumberOfCreateStepBlocks(Integer numberOfCreateStepBlocks) {
		Checks.checkArgument(numberOfCreateStepBlocks > 0 && numberOfCreateStepBlocks <= 10,
				"Must be positive number and not higher then 10");
		this.numberOfCreateStepBlocks = numberOfCreateStepBlocks;
	}

	/**
	 * Each call builds a new connection object, so no state is shared between calls.
	 */
	@Override
	public OverthereConnection getConnection() {
		return new DummyOverthereConnection();
	}

	@Override
	public String getStagingDirectoryPath() {
		return stagingDirectoryPath;
	}
}
