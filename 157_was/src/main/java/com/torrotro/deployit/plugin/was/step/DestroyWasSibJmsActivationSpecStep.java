/*
 * Removes a default-messaging activation specification from a WebSphere target by running a
 * wsadmin Jython script resource. The constructor keeps the target and the specification and hands
 * the target's cell to the base class. execute passes the specification in a context map under the
 * key "as", along with one argument: a containment path built from the target. The step succeeds
 * only when the script run returns 0.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasSibJmsActivationSpec;
import com.torrotro.deployit.plugin.was.ci.WasTarget;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DestroyWasSibJmsActivationSpecStep extends WasStepBase {
    private static String DESTROY_SIB_AS_SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/was/step/destroy-sib-jms-activation-spec.py";

    private WasTarget target;
    private WasSibJmsActivationSpec as;

    public DestroyWasSibJmsActivationSpecStep(WasTarget target, WasSibJmsActivationSpec as) {
        super(target.getCell());
        this.target = target;
        this.as = as;
        setDescription("Destroy WebSphere Activation Specification (Default messaging provider) " + as + " in " + target.getShortTypeDescription() + " " + target);
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        Map<String, Serializable> context = new HashMap<String, Serializable>();
        context.put("as", as);
        // Example: if getWasConfigIdType() returned "Server" and the target were named "s1", this
        // would give "/Server:s1/JMSProvider:WebSphere MQ JMS Provider".
        String jmsProviderContainmentPath = "/" + target.getWasConfigIdType() + ":" + target.getName() + "/JMSProvider:" + "WebSphere MQ JMS Provider";
        int res = executeWsadminJythonScriptResource(ctx, context, DESTROY_SIB_AS_SCRIPT_RESOURCE_PATH, jmsProviderContainmentPath);
        return res == 0;
    }
}
