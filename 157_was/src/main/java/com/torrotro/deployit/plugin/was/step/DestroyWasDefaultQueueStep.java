/*
 * Removes a queue of the V5 default messaging provider from a target through a wsadmin Jython
 * script. The queue goes in a context map under "q", and the path of the target's WebSphere JMS
 * provider is the sole argument. The step succeeds only on a result of 0.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasDefaultQueue;
import com.torrotro.deployit.plugin.was.ci.WasTarget;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DestroyWasDefaultQueueStep extends WasStepBase {
    private static String DESTROY_DEFAULT_Q_SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/was/step/destroy-default-queue.py";

    private WasTarget target;
    private WasDefaultQueue q;

    public DestroyWasDefaultQueueStep(WasTarget target, WasDefaultQueue q) {
        super(target.getCell());
        this.target = target;
        this.q = q;
        setDescription("Destroy WebSphere Queue (V5 default messaging provider) " + q + " in " + target.getShortTypeDescription() + " " + target);
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        Map<String, Serializable> context = new HashMap<>();
        context.put("q", q);

        // Unlike the factory removal step, the path stops at the provider,
        // "/X:N/JMSProvider:WebSphere JMS Provider", and the script gets the queue from the
        // context.
        String jmsProviderContainmentPath = "/" + target.getWasConfigIdType() + ":" + target.getName() + "/JMSProvider:WebSphere JMS Provider";
        int res = executeWsadminJythonScriptResource(ctx, context, DESTROY_DEFAULT_Q_SCRIPT_RESOURCE_PATH, jmsProviderContainmentPath);
        return (res == 0);
    }
}
