/*
 * Runs a named control task on a configuration item and blocks until it finishes. The item's type
 * descriptor supplies the task as a method descriptor. Invoking it on the item yields a list of
 * command strings, which are wrapped in a ControlTask and registered with the execution engine.
 * The task is then started by its returned id and awaited before it is handed back. An unknown
 * task name fails the argument check before anything is registered.
 */
package com.torrotro.deployit.service.controltask;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.MethodDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.task.ExecutionEngine;
import com.torrotro.deployit.task.controltask.ControlTask;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ControlTaskService {

    private ExecutionEngine executionEngine;

    @Autowired
    public ControlTaskService(ExecutionEngine executionEngine) {
        this.executionEngine = executionEngine;
    }

    /**
     * The caller is blocked until awaitFinish returns, so the returned task has already run.
     */
    public ControlTask execute(ConfigurationItem ci, String controlTaskName) {
        MethodDescriptor methodDescriptor = getControlTask(ci, controlTaskName);
        List<String> commands = (List<String>) methodDescriptor.invoke(ci);
        ControlTask controlTask = new ControlTask(commands);
        // Registering comes first because execute needs the id that register returns.
        String controlTaskId = executionEngine.register(controlTask);
        executionEngine.execute(controlTaskId);
        controlTask.awaitFinish();
        return controlTask;
    }

    private MethodDescriptor getControlTask(ConfigurationItem ci, String controlTaskName) {
        Descriptor descriptor = DescriptorRegistry.getDescriptor(ci.getType());
        MethodDescriptor methodDescriptor = descriptor.getControlTask(controlTaskName);
        Checks.checkArgument(methodDescriptor != null, "ConfigurationItem %s of type %s does not have a control task named %s.", ci.getId(), ci.getType(), controlTaskName);
        return methodDescriptor;
    }
}
