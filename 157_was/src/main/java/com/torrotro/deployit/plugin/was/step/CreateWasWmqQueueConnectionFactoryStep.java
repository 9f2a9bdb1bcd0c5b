/*
 * Creates a WebSphere MQ queue connection factory on a target by running a wsadmin Jython script.
 * The factory goes to the script in a context map together with its queue manager host. The only
 * positional argument is the containment path of the target's WebSphere MQ JMS provider. A result
 * of 0 means success.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.Step;
import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasTarget;
import com.torrotro.deployit.plugin.was.ci.WasWmqQueueConnectionFactory;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CreateWasWmqQueueConnectionFactoryStep extends WasStepBase implements Step {
    public static String CREATE_WMQ_QCF_SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/was/step/create-wmq-queue-connection-factory.py";

    private WasTarget target;
    private WasWmqQueueConnectionFactory qcf;

    public CreateWasWmqQueueConnectionFactoryStep(WasTarget target, WasWmqQueueConnectionFactory qcf) {
        super(target.getCell());
        this.target = target;
        this.qcf = qcf;
        setDescription("Create WebSphere MQ Queue Connection Factory " + qcf + " in " + target.getShortTypeDescription() + " " + target);
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        Map<String, Serializable> context = new HashMap<>();
        context.put("qcf", qcf);
        ((Map) context).put("qcfQueueManagerHost", qcf.getQueueManagerHost());
        // For a target of config id type X named N, this gives "/X:N/JMSProvider:WebSphere MQ JMS
        // Provider".
        String jmsProviderContainmentPath = "/" + target.getWasConfigIdType() + ":" + target.getName() + "/JMSProvider:WebSphere MQ JMS Provider";

        int res = executeWsadminJythonScriptResource(ctx, context, CREATE_WMQ_QCF_SCRIPT_RESOURCE_PATH, jmsProviderContainmentPath);
        return (res == 0);
    }
}
