/*
 * Creates a WebSphere MQ queue on a target through a wsadmin Jython script. The queue goes in a
 * context map under "q", and the path of the target's WebSphere MQ JMS provider is the sole
 * argument. Success is a script result of 0.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.Step;
import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasTarget;
import com.torrotro.deployit.plugin.was.ci.WasWmqQueue;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CreateWasWmqQueueStep extends WasStepBase implements Step {
    public static String CREATE_WMQ_QUEUE_SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/was/step/create-wmq-queue.py";

    private WasTarget target;
    private WasWmqQueue q;

    public CreateWasWmqQueueStep(WasTarget target, WasWmqQueue q) {
        super(target.getCell());
        this.target = target;
        this.q = q;
        setDescription("Create WebSphere MQ Queue " + q + " in " + target.getShortTypeDescription() + " " + target);
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        Map<String, Serializable> context = new HashMap<>();
        context.put("q", q);

        // For a target of config id type X named N, the path is "/X:N/JMSProvider:WebSphere MQ JMS
        // Provider", naming the provider under which the queue is created.
        String jmsProviderContainmentPath = "/" + target.getWasConfigIdType() + ":" + target.getName() + "/JMSProvider:WebSphere MQ JMS Provider";

        int res = executeWsadminJythonScriptResource(ctx, context, CREATE_WMQ_QUEUE_SCRIPT_RESOURCE_PATH, jmsProviderContainmentPath);
        return (res == 0);
    }
}
