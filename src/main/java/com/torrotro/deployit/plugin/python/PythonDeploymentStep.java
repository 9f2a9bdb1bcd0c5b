/*
 * A PythonStep whose constructor passes order after the vars to the super constructor; execute
 * hands the context to the inherited doExecute and returns its step exit code unchanged.
 */
package com.torrotro.deployit.plugin.python;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;

import java.util.Map;

/**
 * Step that executes a python script on a managing container.
 */
public class PythonDeploymentStep extends PythonStep {
    public PythonDeploymentStep(int order, PythonManagingContainer container, String scriptPath, Map<String, Object> pythonVars, String description) {
        super(container, scriptPath, pythonVars, order, description);
    }


    public StepExitCode execute(ExecutionContext ctx) throws Exception {
        return doExecute(ctx);
    }
}
