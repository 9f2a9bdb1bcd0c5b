/*
 * Creates a queue connection factory under the default messaging provider of a WAS target. The
 * factory goes to a wsadmin Jython script through a context map, and two positional arguments
 * follow: the target's containment path and the factory type "QUEUE". The step passes on exit code
 * 0.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.Step;
import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasSibJmsQueueConnectionFactory;
import com.torrotro.deployit.plugin.was.ci.WasTarget;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CreateWasSibJmsQueueConnectionFactoryStep extends WasStepBase implements Step {
    private static String CREATE_SIB_JMS_QCF_SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/was/step/create-sib-jms-queue-connection-factory.py";
    /**
     * Sent as the second script argument; the topic factory step sends "TOPIC" to its own script.
     */
    private static String FACTORY_TYPE = "QUEUE";
    private WasTarget target;
    private WasSibJmsQueueConnectionFactory qcf;

    public CreateWasSibJmsQueueConnectionFactoryStep(WasTarget target, WasSibJmsQueueConnectionFactory qcf) {
        super(target.getCell());
        this.target = target;
        this.qcf = qcf;
        setDescription("Create WebSphere Queue Connection Factory " + qcf + " in " + target.getShortTypeDescription() + " " + target + " using the default messaging provider");
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        Map<String, Serializable> context = new HashMap<String, Serializable>();
        context.put("qcf", qcf);
        // Unlike the V5 default provider steps, the path stops at the target, with no JMS provider
        // segment; a cluster "c1" with config id type "ServerCluster" gives "/ServerCluster:c1".
        String targetContainmentPath = "/" + target.getWasConfigIdType() + ":" + target.getName();
        int res = executeWsadminJythonScriptResource(ctx, context, CREATE_SIB_JMS_QCF_SCRIPT_RESOURCE_PATH, targetContainmentPath, FACTORY_TYPE);
        return res == 0;
    }
}
