/*
 * Creates a queue under the V5 default messaging provider of a WAS target. The queue goes to the
 * wsadmin Jython script in a context map, and the containment path of the target's JMS provider
 * goes as a positional argument. The step passes on exit code 0.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.Step;
import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasDefaultQueue;
import com.torrotro.deployit.plugin.was.ci.WasTarget;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CreateWasDefaultQueueStep extends WasStepBase implements Step {
    private static String CREATE_DEFAULT_QUEUE_SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/was/step/create-default-queue.py";
    private WasTarget target;
    private WasDefaultQueue q;

    public CreateWasDefaultQueueStep(WasTarget target, WasDefaultQueue q) {
        super(target.getCell());
        this.target = target;
        this.q = q;
        setDescription("Create WebSphere Queue " + q + " in " + target.getShortTypeDescription() + " " + target + " using the V5 default messaging provider");
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        Map<String, Serializable> context = new HashMap<String, Serializable>();
        // The key "q" is how the script finds the queue in the context.
        context.put("q", q);
        // The path is built in the same way as for the default queue connection factory: target
        // type and name, then the fixed provider segment.
        String jmsProviderContainmentPath = "/" + target.getWasConfigIdType() + ":" + target.getName() + "/JMSProvider:WebSphere JMS Provider";
        int res = executeWsadminJythonScriptResource(ctx, context, CREATE_DEFAULT_QUEUE_SCRIPT_RESOURCE_PATH, jmsProviderContainmentPath);
        return res == 0;
    }
}
