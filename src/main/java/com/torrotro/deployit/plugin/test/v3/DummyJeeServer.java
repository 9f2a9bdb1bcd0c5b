/*
 * Test-plugin infrastructure container that holds a host name and four optional integer settings
 * about steps and log size. Each property is stored as its setter receives it, with no checks on
 * range.
 */
package com.torrotro.deployit.plugin.test.v3;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseContainer;

/** A JEE server of the test plugin that test deployeds are deployed to. */
@Metadata(root = Metadata.ConfigurationItemRoot.INFRASTRUCTURE)
public class DummyJeeServer extends BaseContainer {
    /**
     * Primitive int, so an unset optional property reads as 0 rather than null; the same holds for
     * the other int fields.
     */
    @Property(required = false)
    private int amountOfKBLogFiles;
    @Property(required = false)
    private int numberOfSteps;
    /**
     * No check is made here; a negative value is stored as given.
     */
    @Property(required = false)
    private int stepDelayTimeInMilliSeconds;
    @Property(required = false)
    private int numberOfCreateStepBlocks;
    @Property(required = false)
    private String hostName;
    public void setAmountOfKBLogFiles(int amountOfKBLogFiles) { this.amountOfKBLogFiles = amountOfKBLogFiles; }
    public void setNumberOfSteps(int numberOfSteps) { this.numberOfSteps = numberOfSteps; }
    public void setStepDelayTimeInMilliSeconds(int stepDelayTimeInMilliSeconds) { this.stepDelayTimeInMilliSeconds = stepDelayTimeInMilliSeconds; }
    public void setNumberOfCreateStepBlocks(int numberOfCreateStepBlocks) { this.numberOfCreateStepBlocks = numberOfCreateStepBlocks; }
    public void setHostName(String hostName) { this.hostName = hostName; }
}
