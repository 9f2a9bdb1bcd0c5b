/*
 * Creates a WebSphere MQ topic on a target through a wsadmin Jython script. The topic goes in a
 * context map under "t", and the path of the target's WebSphere MQ JMS provider goes as the single
 * argument. The step reports success only when the script returns 0.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasTarget;
import com.torrotro.deployit.plugin.was.ci.WasWmqTopic;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CreateWasWmqTopicStep extends WasStepBase {
    public static String CREATE_WMQ_T_SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/was/step/create-wmq-topic.py";

    private WasTarget target;
    private WasWmqTopic t;

    public CreateWasWmqTopicStep(WasTarget target, WasWmqTopic t) {
        super(target.getCell());
        this.target = target;
        this.t = t;
        setDescription("Create WebSphere MQ Topic " + t + " in " + target.getShortTypeDescription() + " " + target);
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        Map<String, Serializable> context = new HashMap<>();
        context.put("t", t);

        // For a target of config id type X named N, this gives "/X:N/JMSProvider:WebSphere MQ JMS
        // Provider".
        String jmsProviderContainmentPath = "/" + target.getWasConfigIdType() + ":" + target.getName() + "/JMSProvider:WebSphere MQ JMS Provider";

        int res = executeWsadminJythonScriptResource(ctx, context, CREATE_WMQ_T_SCRIPT_RESOURCE_PATH, jmsProviderContainmentPath);
        return (res == 0);
    }
}
