/*
 * Removes a default-messaging topic connection factory from a WebSphere target by running a
 * wsadmin Jython script resource. The factory goes to the script in a context map under "tcf". The
 * script argument is a containment path that ends in the factory's own name under the SIB JMS
 * resource adapter. The step succeeds only on a return value of 0.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasSibJmsTopicConnectionFactory;
import com.torrotro.deployit.plugin.was.ci.WasTarget;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DestroyWasSibJmsTopicConnectionFactoryStep extends WasStepBase {
    private static String DESTROY_SIB_JMS_TCF_SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/was/step/destroy-sib-jms-topic-connection-factory.py";

    private WasTarget target;
    private WasSibJmsTopicConnectionFactory tcf;

    public DestroyWasSibJmsTopicConnectionFactoryStep(WasTarget target, WasSibJmsTopicConnectionFactory tcf) {
        super(target.getCell());
        this.target = target;
        this.tcf = tcf;
        setDescription("Destroy WebSphere Topic Connection Factory (Default messaging provider) " + tcf + " in " + target.getShortTypeDescription() + " " + target);
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        Map<String, Serializable> context = new HashMap<String, Serializable>();
        context.put("tcf", tcf);
        // Example: a type of "Server", a target named "s1" and a factory named "tcf1" give
        // "/Server:s1/J2CResourceAdapter:SIB JMS Resource Adapter/J2CConnectionFactory:tcf1".
        String jmsTopicConnectionFactoryContainmentPath = "/" + target.getWasConfigIdType() + ":" + target.getName() + "/J2CResourceAdapter:SIB JMS Resource Adapter/J2CConnectionFactory:" + tcf.getName();
        int res = executeWsadminJythonScriptResource(ctx, context, DESTROY_SIB_JMS_TCF_SCRIPT_RESOURCE_PATH, jmsTopicConnectionFactoryContainmentPath);
        return res == 0;
    }
}
