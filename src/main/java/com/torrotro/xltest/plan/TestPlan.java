/*
 * The leaf of a plan tree, built by TestSetDefinition.plan from the test set and its optional
 * command line, so commandLine may be null.
 */
package com.torrotro.xltest.plan;

import com.torrotro.xltest.domain.TestSetDefinition;

/** Running one test set with its command line. */
public class TestPlan implements Plan {
    private final TestSetDefinition testSet;
    private final String commandLine;

    public TestPlan(TestSetDefinition testSet, String commandLine) {
        this.testSet = testSet;
        this.commandLine = commandLine;
    }

    public TestSetDefinition getTestSet() {
        return testSet;
    }

    public String getCommandLine() {
        return commandLine;
    }
}
