package com.torrotro.deployit.plugin.generic.step;

import com.torrotro.deployit.plugin.overthere.HostContainer;

import java.util.Map;

/** Renders a script template with the given variables and runs it on the container's host. */
@SuppressWarnings("serial")
public class ScriptExecutionStep extends BaseExecutionStep {
    public ScriptExecutionStep(int order, String scriptPath, HostContainer container, Map<String, Object> vars, String description) {
        super(order, scriptPath, container, vars, description);
    }
}
