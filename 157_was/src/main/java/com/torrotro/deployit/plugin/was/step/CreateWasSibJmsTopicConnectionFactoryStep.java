/*
 * Creates a topic connection factory under the default messaging provider of a WAS target. The
 * factory goes to a wsadmin Jython script in a context map, and the target containment path and
 * the factory type "TOPIC" follow as positional arguments. The step passes on exit code 0.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.Step;
import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasSibJmsTopicConnectionFactory;
import com.torrotro.deployit.plugin.was.ci.WasTarget;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CreateWasSibJmsTopicConnectionFactoryStep extends WasStepBase implements Step {
    private static String CREATE_SIB_JMS_TCF_SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/was/step/create-sib-jms-topic-connection-factory.py";
    /**
     * Second positional argument; it tells the script to build a topic factory rather than a queue
     * factory.
     */
    private static String FACTORY_TYPE = "TOPIC";
    private WasTarget target;
    private WasSibJmsTopicConnectionFactory tcf;

    public CreateWasSibJmsTopicConnectionFactoryStep(WasTarget target, WasSibJmsTopicConnectionFactory tcf) {
        super(target.getCell());
        this.target = target;
        this.tcf = tcf;
        setDescription("Create WebSphere Topic Connection Factory " + tcf + " in " + target.getShortTypeDescription() + " " + target + " using the Default messaging provider");
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        Map<String, Serializable> context = new HashMap<String, Serializable>();
        // The script looks up the factory under the key "tcf", not "qcf".
        context.put("tcf", tcf);
        // As in the queue factory step, the path names only the target, for example "/Server:s1",
        // with no provider segment.
        String targetContainmentPath = "/" + target.getWasConfigIdType() + ":" + target.getName();
        int res = executeWsadminJythonScriptResource(ctx, context, CREATE_SIB_JMS_TCF_SCRIPT_RESOURCE_PATH, targetContainmentPath, FACTORY_TYPE);
        return res == 0;
    }
}
