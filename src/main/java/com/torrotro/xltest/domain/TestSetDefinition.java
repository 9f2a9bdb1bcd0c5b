package com.torrotro.xltest.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.xltest.plan.Plan;
import com.torrotro.xltest.plan.TestPlan;

/** A set of tests run by one command line; it plans one test execution. */
@Metadata(description = "Test set", root = Metadata.ConfigurationItemRoot.APPLICATIONS)
public class TestSetDefinition extends BaseConfigurationItem {
    @Property(description = "Command line that runs the tests", required = false)
    private String commandLine;

    public Plan plan() {
        return new TestPlan(this, commandLine);
    }
}
