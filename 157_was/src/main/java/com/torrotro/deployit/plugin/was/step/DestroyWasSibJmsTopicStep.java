/*
 * Removes a default-messaging topic from a WebSphere target by running a wsadmin Jython script
 * resource. The topic is passed in a context map under the key "t". The script's single argument
 * is a containment path built from the target's config id type and name. The step reports success
 * only when the run returns 0.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasSibJmsTopic;
import com.torrotro.deployit.plugin.was.ci.WasTarget;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DestroyWasSibJmsTopicStep extends WasStepBase {
    private static String DESTROY_SIB_T_SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/was/step/destroy-sib-jms-topic.py";

    private WasTarget target;
    private WasSibJmsTopic t;

    public DestroyWasSibJmsTopicStep(WasTarget target, WasSibJmsTopic t) {
        super(target.getCell());
        this.target = target;
        this.t = t;
        setDescription("Destroy WebSphere Topic (Default messaging provider) " + t + " in " + target.getShortTypeDescription() + " " + target);
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        Map<String, Serializable> context = new HashMap<String, Serializable>();
        context.put("t", t);
        // Example: a type of "Server" and a target name of "s1" give
        // "/Server:s1/JMSProvider:WebSphere MQ JMS Provider".
        String jmsProviderContainmentPath = "/" + target.getWasConfigIdType() + ":" + target.getName() + "/JMSProvider:" + "WebSphere MQ JMS Provider";
        int res = executeWsadminJythonScriptResource(ctx, context, DESTROY_SIB_T_SCRIPT_RESOURCE_PATH, jmsProviderContainmentPath);
        return res == 0;
    }
}
