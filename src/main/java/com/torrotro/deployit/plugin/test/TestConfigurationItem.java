/*
 * A configuration item with three integer settings: the number of steps, the log size in kilobytes
 * and the per-step delay in milliseconds. DummyJeeServer extends it and inherits these settings.
 */
package com.torrotro.deployit.plugin.test;

import com.torrotro.deployit.BaseConfigurationItem;
import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;

@ConfigurationItem(description = "A CI which is used for performance testing the Core")
public class TestConfigurationItem extends BaseConfigurationItem {

    /**
     * Primitive ints default to 0 when unset, which means zero steps, no log and no delay.
     */
    @ConfigurationItemProperty(description = "Number of steps to generate")
    private int numberOfSteps;

    @ConfigurationItemProperty(description = "Amount of log generated in KBytes")
    private int amountOfKBLogFiles;

    @ConfigurationItemProperty(description = "Amount of time in milliseconds each step will wait before continuing")
    private int stepDelayTimeInMilliSeconds;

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

    /**
     * Stored as given with no unit conversion, so passing 500 means a 500 millisecond delay.
     */
    public void setStepDelayTimeInMilliSeconds(int stepDelayTimeInSeconds) {
        this.stepDelayTimeInMilliSeconds = stepDelayTimeInSeconds;
    }
}
