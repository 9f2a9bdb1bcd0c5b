/*
 * Creates a queue under the default messaging provider of a WAS target. The queue goes to a
 * wsadmin Jython script through a context map. Positional arguments describe where the queue is
 * created, and their count depends on whether the target is a server. The step passes on exit code
 * 0.
 */
package com.torrotro.deployit.plugin.was.step;

import com.google.common.collect.Lists;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasServer;
import com.torrotro.deployit.plugin.was.ci.WasSibJmsQueue;
import com.torrotro.deployit.plugin.was.ci.WasTarget;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateWasSibJmsQueueStep extends WasStepBase implements Step {
    private static String CREATE_SIB_JMS_QUEUE_SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/was/step/create-sib-jms-queue.py";
    private WasTarget target;
    private WasSibJmsQueue q;

    public CreateWasSibJmsQueueStep(WasTarget target, WasSibJmsQueue q) {
        super(target.getCell());
        this.target = target;
        this.q = q;
        setDescription("Create WebSphere Queue " + q + " in " + target.getShortTypeDescription() + " " + target + " using the default messaging provider");
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        Map<String, Serializable> context = new HashMap<String, Serializable>();
        context.put("q", q);
        // The list from getArgs becomes the variable argument array, so the script receives three
        // or four arguments.
        int res = executeWsadminJythonScriptResource(ctx, context, CREATE_SIB_JMS_QUEUE_SCRIPT_RESOURCE_PATH, getArgs().toArray(new String[0]));
        return res == 0;
    }

    /**
     * The order is containment path, target type, target name, and then the node name only for a
     * server target. For example, server "s1" on node "n1" gives four arguments, while a
     * non-server target such as a cluster gives three.
     */
    private List<String> getArgs() {
        List<String> args = Lists.newArrayList();
        String targetContainmentPath = "/" + target.getWasConfigIdType() + ":" + target.getName();
        args.add(targetContainmentPath);
        // Uses getWasTargetType, which is a separate value from the config id type used in the
        // path.
        args.add(target.getWasTargetType());
        args.add(target.getName());
        if (target instanceof WasServer) {
            args.add(((WasServer) target).getNodeName());
        }
        return args;
    }
}
