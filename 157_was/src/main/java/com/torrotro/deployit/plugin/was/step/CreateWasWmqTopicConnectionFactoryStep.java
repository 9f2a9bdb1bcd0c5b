/*
 * Creates a WebSphere MQ topic connection factory on a target by running a wsadmin Jython script.
 * The factory and its queue manager host go to the script in a context map under "tcf" and
 * "tcfQueueManagerHost". The path of the target's WebSphere MQ JMS provider is the only argument.
 * The step succeeds only on a result of 0.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.Step;
import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasTarget;
import com.torrotro.deployit.plugin.was.ci.WasWmqTopicConnectionFactory;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CreateWasWmqTopicConnectionFactoryStep extends WasStepBase implements Step {
    private static final String CREATE_WMQ_TCF_SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/was/step/create-wmq-topic-connection-factory.py";

    private WasTarget target;
    private WasWmqTopicConnectionFactory topicConnectionFactory;

    public CreateWasWmqTopicConnectionFactoryStep(WasTarget target, WasWmqTopicConnectionFactory tcf) {
        super(target.getCell());
        this.target = target;
        topicConnectionFactory = tcf;
        setDescription("Create WebSphere MQ Topic Connection Factory " + tcf + " in " + target.getShortTypeDescription() + " " + target);
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        Map<String, Serializable> context = new HashMap<>();
        context.put("tcf", topicConnectionFactory);
        ((Map) context).put("tcfQueueManagerHost", topicConnectionFactory.getQueueManagerHost());

        // The path takes the form "/X:N/JMSProvider:WebSphere MQ JMS Provider" for config id type
        // X and target name N.
        String jmsProviderContainmentPath = "/" + target.getWasConfigIdType() + ":" + target.getName() + "/JMSProvider:WebSphere MQ JMS Provider";
        int res = executeWsadminJythonScriptResource(ctx, context, CREATE_WMQ_TCF_SCRIPT_RESOURCE_PATH, jmsProviderContainmentPath);
        return (res == 0);
    }
}
