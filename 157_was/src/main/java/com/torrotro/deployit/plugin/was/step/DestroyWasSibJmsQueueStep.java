/*
 * Removes a default-messaging queue from a WebSphere target by running a wsadmin Jython script
 * resource. The queue goes to the script in a context map under the key "q". A containment path
 * derived from the target's config id type and name is the single script argument. The step
 * succeeds only when the run returns 0.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasSibJmsQueue;
import com.torrotro.deployit.plugin.was.ci.WasTarget;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DestroyWasSibJmsQueueStep extends WasStepBase {
    private static String DESTROY_SIB_Q_SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/was/step/destroy-sib-jms-queue.py";

    private WasTarget target;
    private WasSibJmsQueue q;

    public DestroyWasSibJmsQueueStep(WasTarget target, WasSibJmsQueue q) {
        super(target.getCell());
        this.target = target;
        this.q = q;
        setDescription("Destroy WebSphere Queue (Default messaging provider) " + q + " in " + target.getShortTypeDescription() + " " + target);
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        Map<String, Serializable> context = new HashMap<String, Serializable>();
        context.put("q", q);
        // Example: a type of "Server" and a target name of "s1" give
        // "/Server:s1/JMSProvider:WebSphere MQ JMS Provider".
        String jmsProviderContainmentPath = "/" + target.getWasConfigIdType() + ":" + target.getName() + "/JMSProvider:" + "WebSphere MQ JMS Provider";
        int res = executeWsadminJythonScriptResource(ctx, context, DESTROY_SIB_Q_SCRIPT_RESOURCE_PATH, jmsProviderContainmentPath);
        return res == 0;
    }
}
