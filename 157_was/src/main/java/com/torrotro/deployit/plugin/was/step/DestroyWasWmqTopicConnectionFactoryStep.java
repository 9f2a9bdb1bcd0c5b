/*
 * Removes a WebSphere MQ topic connection factory from a target by running a wsadmin Jython script
 * resource. The factory goes to the script in a context map under "tcf". The single script
 * argument is a containment path that ends with the factory's name under the MQ JMS provider. The
 * step succeeds only when the run returns 0.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasTarget;
import com.torrotro.deployit.plugin.was.ci.WasWmqTopicConnectionFactory;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DestroyWasWmqTopicConnectionFactoryStep extends WasStepBase {
    public static String DESTROY_WMQ_TCF_SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/was/step/destroy-wmq-topic-connection-factory.py";

    private WasTarget target;
    private WasWmqTopicConnectionFactory tcf;

    public DestroyWasWmqTopicConnectionFactoryStep(WasTarget target, WasWmqTopicConnectionFactory tcf) {
        super(target.getCell());
        this.target = target;
        this.tcf = tcf;
        setDescription("Destroy WebSphere MQ Topic Connection Factory " + tcf + " in " + target.getShortTypeDescription() + " " + target);
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        Map<String, Serializable> context = new HashMap<String, Serializable>();
        context.put("tcf", tcf);
        // Example: a type of "Server", a target named "s1" and a factory named "tcf1" give
        // "/Server:s1/JMSProvider:WebSphere MQ JMS Provider/MQTopicConnectionFactory:tcf1".
        String jmsTopicConnectionFactoryContainmentPath = "/" + target.getWasConfigIdType() + ":" + target.getName() + "/JMSProvider:WebSphere MQ JMS Provider/MQTopicConnectionFactory:" + tcf.getName();
        int res = executeWsadminJythonScriptResource(ctx, context, DESTROY_WMQ_TCF_SCRIPT_RESOURCE_PATH, jmsTopicConnectionFactoryContainmentPath);
        return res == 0;
    }
}
