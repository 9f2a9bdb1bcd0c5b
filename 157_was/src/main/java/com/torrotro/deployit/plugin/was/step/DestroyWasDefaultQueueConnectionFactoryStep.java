/*
 * Removes a queue connection factory of the V5 default messaging provider from a target by running
 * a wsadmin Jython script. The factory goes in a context map under "qcf", and its full containment
 * path is the only argument. A script result of 0 means success.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasDefaultQueueConnectionFactory;
import com.torrotro.deployit.plugin.was.ci.WasTarget;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DestroyWasDefaultQueueConnectionFactoryStep extends WasStepBase {
    private static String DESTROY_DEFAULT_QCF_SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/was/step/destroy-default-queue-connection-factory.py";

    private WasTarget target;
    private WasDefaultQueueConnectionFactory qcf;

    public DestroyWasDefaultQueueConnectionFactoryStep(WasTarget target, WasDefaultQueueConnectionFactory qcf) {
        super(target.getCell());
        this.target = target;
        this.qcf = qcf;
        setDescription("Destroy WebSphere Queue Connection Factory (V5 default messaging provider) " + qcf + " in " + target.getShortTypeDescription() + " " + target);
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        Map<String, Serializable> context = new HashMap<>();
        context.put("qcf", qcf);

        // The path reaches down to the factory itself. For example, for target X:N and factory F
        // it is "/X:N/JMSProvider:WebSphere JMS Provider/WASQueueConnectionFactory:F".
        String jmsQueueConnectionFactoryContainmentPath = "/" + target.getWasConfigIdType() + ":" + target.getName() + "/JMSProvider:WebSphere JMS Provider/WASQueueConnectionFactory:" + qcf.getName();

        int res = executeWsadminJythonScriptResource(ctx, context, DESTROY_DEFAULT_QCF_SCRIPT_RESOURCE_PATH, jmsQueueConnectionFactoryContainmentPath);
        return (res == 0);
    }
}
