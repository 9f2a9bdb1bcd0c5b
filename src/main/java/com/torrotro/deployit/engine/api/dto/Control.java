/*
 * Names a control task on a configuration item, with the parameters to run it with.
 */
package com.torrotro.deployit.engine.api.dto;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Parameters;

/**
 * A control task to run on a configuration item, with the parameters it takes.
 */
public class Control extends AbstractDto {
    private ConfigurationItem configurationItem;
    private String controlName;
    private Parameters parameters;

    /**
     * Empty constructor for binding; all three fields stay null until filled.
     */
    public Control() {
    }

    /**
     * controlName picks which control of the item runs, and parameters holds its argument values.
     */
    public Control(ConfigurationItem configurationItem, String controlName, Parameters parameters) {
        this.configurationItem = configurationItem;
        this.controlName = controlName;
        this.parameters = parameters;
    }

    public ConfigurationItem getConfigurationItem() {
        return configurationItem;
    }

    public String getControlName() {
        return controlName;
    }

    public Parameters getParameters() {
        return parameters;
    }
}
