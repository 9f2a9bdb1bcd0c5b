package com.torrotro.deployit.plugin.python;

import com.torrotro.deployit.plugin.api.flow.Step;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a control task of a python-managed item: the script in the item's "&lt;task&gt;Script" property, with the
 * item as "container" and the task's arguments as "params".
 */
public final class ControlTaskDelegate {
    private ControlTaskDelegate() {
    }

    public static List<Step> dispatch(String name, Map<String, String> args, PythonManagedContainer item, PythonManagingContainer container) {
        String script = item.hasProperty(name + "Script") ? item.getProperty(name + "Script") : null;
        if (script == null) {
            throw new IllegalArgumentException("Control task " + name + " has no script on " + item.getId());
        }
        Map<String, Object> vars = new HashMap<>();
        vars.put("container", item);
        vars.put("params", args == null ? Collections.emptyMap() : new HashMap<>(args));
        return Collections.singletonList(new PythonDeploymentStep(50, container, script, vars, "Run " + name + " on " + item.getName()));
    }
}
