/*
 * Describes a container that serves as a staging target, holding settings for generating steps,
 * log volume, step delay and create-step blocks. It opens a new dummy connection on every request
 * and reports its staging directory through the staging-target interface.
 */
package com.torrotro.deployit.plugin.test.v3;

import com.google.common.base.Preconditions;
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
     * Starts at 10 when no value is configured, because the field initializer does not go through
     * the setter's range check.
     */
    @Property(required = false, description = "Number of blocks for create steps")
    private Integer numberOfCreateStepBlocks = 10;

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

    public void setNumberOfCreateStepBlocks(Integer numberOfCreateStepBlocks) {
        // Accepts only 1 to 10 inclusive: 10 passes, while 0 or 11 throws
        // IllegalArgumentException. A null argument fails on unboxing before the message is built.
        Preconditions.checkArgument(numberOfCreateStepBlocks > 0 && numberOfCreateStepBlocks <= 10, "Must be positive number and not higher then 10");
        this.numberOfCreateStepBlocks = numberOfCreateStepBlocks;
    }

    @Override
    public OverthereConnection getConnection() {
        // Nothing is cached, so two calls yield two distinct connection objects.
        return new DummyOverthereConnection();
    }

    @Override
    public String getStagingDirectoryPath() {
        // Returns null unless a path was set, since this optional property has no default.
        return stagingDirectoryPath;
    }

    @Property(category = "Advanced", description = "Directory into which staged files are stored. Will be cleaned up when the task is finished.", required = false)
    private String stagingDirectoryPath;
}
