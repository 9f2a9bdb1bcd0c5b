/*
 * Builds a deployment step that creates a JMS topic for the default messaging provider on a
 * WebSphere target by running a wsadmin Jython script resource. The topic goes to the script in a
 * context map under the key "t". The target's location goes as positional arguments built by
 * getArgs. execute reports success only when the script's result is 0.
 */
package com.torrotro.deployit.plugin.was.step;

import com.google.common.collect.Lists;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasServer;
import com.torrotro.deployit.plugin.was.ci.WasSibJmsTopic;
import com.torrotro.deployit.plugin.was.ci.WasTarget;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateWasSibJmsTopicStep extends WasStepBase implements Step {

    private static String CREATE_SIB_JMS_TOPIC_SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/was/step/create-sib-jms-topic.py";

    private WasTarget target;
    private WasSibJmsTopic t;

    public CreateWasSibJmsTopicStep(WasTarget target, WasSibJmsTopic t) {
        super(target.getCell());
        this.target = target;
        this.t = t;
        setDescription("Create WebSphere Topic " + t + " in " + target.getShortTypeDescription() + " " + target + " using the Default messaging provider");
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        Map<String, Serializable> context = new HashMap<>();
        context.put("t", t);

        int res = executeWsadminJythonScriptResource(ctx, context, CREATE_SIB_JMS_TOPIC_SCRIPT_RESOURCE_PATH, getArgs().toArray(new String[0]));
        return (res == 0);
    }

    private List<String> getArgs() {
        List<String> args = Lists.newArrayList();

        // The containment path joins the config id type and the name, so a target of type X named
        // N yields "/X:N" as the first argument.
        String targetContainmentPath = "/" + target.getWasConfigIdType() + ":" + target.getName();
        args.add(targetContainmentPath);
        args.add(target.getWasTargetType());
        args.add(target.getName());
        // Only server targets add a node name, so a server yields four arguments (path, target
        // type, name, node) and any other target yields three.
        if (target instanceof WasServer) {
            args.add(((WasServer) target).getNodeName());
        }

        return args;
    }
}
