/*
 * An infrastructure-root test server that inherits the step, log and delay settings of
 * TestConfigurationItem and adds a name. Its discovery hook overwrites the name with a fixed value
 * and returns itself. Child discovery changes nothing.
 */
package com.torrotro.deployit.plugin.test;

import com.torrotro.deployit.ChangePlan;
import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;
import com.torrotro.deployit.ConfigurationItemRoot;
import com.torrotro.deployit.Discoverable;

import java.io.Serializable;
import java.util.Map;

@ConfigurationItem(root = ConfigurationItemRoot.INFRASTRUCTURE)
public class DummyJeeServer extends TestConfigurationItem implements Serializable, Discoverable<DummyJeeServer> {

    @ConfigurationItemProperty
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    @Override
    public DummyJeeServer discover(Map<String, Object> info, ChangePlan cp) {
        // Both the info map and the change plan are ignored, so discovery always yields this fixed
        // name.
        this.name="actualName";
        return this;
    }

    @Override
    public DummyJeeServer discoverChildrenInfo(Map<String, Object> info, ChangePlan cp) {
        return this;
    }
}
