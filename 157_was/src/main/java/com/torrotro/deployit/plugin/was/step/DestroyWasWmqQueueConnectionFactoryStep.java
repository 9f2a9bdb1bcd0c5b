/*
 * Removes a WebSphere MQ queue connection factory from a target by running a wsadmin Jython script
 * resource. The factory goes to the script in a context map under "qcf". The single script
 * argument is a containment path that ends with the factory's name under the MQ JMS provider. The
 * step succeeds only when the run returns 0.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasTarget;
import com.torrotro.deployit.plugin.was.ci.WasWmqQueueConnectionFactory;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DestroyWasWmqQueueConnectionFactoryStep extends WasStepBase {
    public static String DESTROY_WMS_QCF_SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/was/step/destroy-wmq-queue-connection-factory.py";

    private WasTarget target;
    private WasWmqQueueConnectionFactory qcf;

    public DestroyWasWmqQueueConnectionFactoryStep(WasTarget target, WasWmqQueueConnectionFactory qcf) {
        super(target.getCell());
        this.target = target;
        this.qcf = qcf;
        setDescription("Destroy WebSphere MQ Queue Connection Factory " + qcf + " in " + target.getShortTypeDescription() + " " + target);
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        Map<String, Serializable> context = new HashMap<String, Serializable>();
        context.put("qcf", qcf);
        // Example: a type of "Server", a target named "s1" and a factory named "qcf1" give
        // "/Server:s1/JMSProvider:WebSphere MQ JMS Provider/MQQueueConnectionFactory:qcf1".
        String jmsQueueConnectionFactoryContainmentPath = "/" + target.getWasConfigIdType() + ":" + target.getName() + "/JMSProvider:WebSphere MQ JMS Provider/MQQueueConnectionFactory:" + qcf.getName();
        int res = executeWsadminJythonScriptResource(ctx, context, DESTROY_WMS_QCF_SCRIPT_RESOURCE_PATH, jmsQueueConnectionFactoryContainmentPath);
        return res == 0;
    }
}
