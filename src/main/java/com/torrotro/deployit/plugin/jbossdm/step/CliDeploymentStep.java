package com.torrotro.deployit.plugin.jbossdm.step;

import com.torrotro.deployit.plugin.jbossdm.container.CliManagedContainer;

import java.util.Map;

/** The step of a deployment that runs a CLI script on a JBoss container. */
@SuppressWarnings("serial")
public class CliDeploymentStep extends BaseStep {
    public CliDeploymentStep(String script, int order, Map<String, Object> pythonContext, String description, CliManagedContainer container) {
        super(script, order, pythonContext, description, container);
    }
}
