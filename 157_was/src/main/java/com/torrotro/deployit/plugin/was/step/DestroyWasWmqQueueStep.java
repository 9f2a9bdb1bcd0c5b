/*
 * Removes a WebSphere MQ queue from a target by running a wsadmin Jython script resource. The
 * queue is passed in a context map under "q". The script argument is the target's MQ JMS provider
 * containment path. The step succeeds only on exit code 0.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasTarget;
import com.torrotro.deployit.plugin.was.ci.WasWmqQueue;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DestroyWasWmqQueueStep extends WasStepBase {
    public static String DESTROY_WMQ_Q_SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/was/step/destroy-wmq-queue.py";

    private WasTarget target;
    private WasWmqQueue q;

    public DestroyWasWmqQueueStep(WasTarget target, WasWmqQueue q) {
        super(target.getCell());
        this.target = target;
        this.q = q;
        setDescription("Destroy WebSphere MQ Queue " + q + " in " + target.getShortTypeDescription() + " " + target);
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        Map<String, Serializable> context = new HashMap<String, Serializable>();
        context.put("q", q);
        // Example: a type of "Server" and a target name of "s1" give
        // "/Server:s1/JMSProvider:WebSphere MQ JMS Provider". The queue's own name is not part of
        // this path.
        String jmsProviderContainmentPath = "/" + target.getWasConfigIdType() + ":" + target.getName() + "/JMSProvider:" + "WebSphere MQ JMS Provider";
        int res = executeWsadminJythonScriptResource(ctx, context, DESTROY_WMQ_Q_SCRIPT_RESOURCE_PATH, jmsProviderContainmentPath);
        return res == 0;
    }
}
