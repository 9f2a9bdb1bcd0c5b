/*
 * Creates a queue connection factory under the V5 default messaging provider of a WAS target. The
 * factory object travels to the wsadmin Jython script through a context map, and the JMS
 * provider's containment path goes as the only positional argument. The step passes on exit code
 * 0.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.Step;
import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasDefaultQueueConnectionFactory;
import com.torrotro.deployit.plugin.was.ci.WasTarget;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CreateWasDefaultQueueConnectionFactoryStep extends WasStepBase implements Step {
    private static String CREATE_DEFAULT_QCF_SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/was/step/create-default-queue-connection-factory.py";
    private WasTarget target;
    private WasDefaultQueueConnectionFactory qcf;

    public CreateWasDefaultQueueConnectionFactoryStep(WasTarget target, WasDefaultQueueConnectionFactory qcf) {
        super(target.getCell());
        this.target = target;
        this.qcf = qcf;
        setDescription("Create WebSphere Queue Connection Factory " + qcf + " in " + target.getShortTypeDescription() + " " + target + " using the V5 default messaging provider");
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        // The script reads the factory from the context under the key "qcf".
        Map<String, Serializable> context = new HashMap<String, Serializable>();
        context.put("qcf", qcf);
        // For a target whose config id type is "Server" and name is "s1", the path is
        // "/Server:s1/JMSProvider:WebSphere JMS Provider".
        String jmsProviderContainmentPath = "/" + target.getWasConfigIdType() + ":" + target.getName() + "/JMSProvider:WebSphere JMS Provider";
        // Both the context map and the positional path are handed to the same script run.
        int res = executeWsadminJythonScriptResource(ctx, context, CREATE_DEFAULT_QCF_SCRIPT_RESOURCE_PATH, jmsProviderContainmentPath);
        return res == 0;
    }
}
