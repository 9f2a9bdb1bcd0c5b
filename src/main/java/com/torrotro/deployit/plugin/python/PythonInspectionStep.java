/*
 * Runs an inspection script like any Python step, but wraps the execution context so that each
 * output line first goes to handleOutputLine. An INSPECTED: line sets a property on inspectedItem
 * and reports the item to the inspection context. A DISCOVERED: line creates a new item of the
 * named type and reports it as discovered. Any other line, and any line that is rejected, goes on
 * to the real log; every other context call is passed through unchanged.
 */
package com.torrotro.deployit.plugin.python;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.ITask;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.api.inspection.InspectionContext;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Runs an inspection script. Its output lines "INSPECTED:name=value" set a property of the inspected item,
 * "DISCOVERED:id=type" report a newly found item to the inspection; other lines go to the step log.
 */
public class PythonInspectionStep extends PythonStep {
    public static final String INSPECTED_PROPERTY_PRELUDE = "INSPECTED:";
    public static final String DISCOVERED_ITEM_PRELUDE = "DISCOVERED:";

    protected final ConfigurationItem inspectedItem;

    public PythonInspectionStep(ConfigurationItem inspectedItem, PythonManagingContainer container, String scriptPath, Map<String, Object> pythonVars, String description) {
        super(container, scriptPath, pythonVars, description);
        this.inspectedItem = inspectedItem;
    }

    @Override
    public StepExitCode execute(ExecutionContext ctx) throws Exception {
        // doExecute sees this wrapper; only logOutput differs from the real context.
        return doExecute(new ExecutionContext() {
            public void logOutput(String line) {
                if (!handleOutputLine(line, ctx)) ctx.logOutput(line);
            }
            public void logError(String error) { ctx.logError(error); }
            public void logError(String error, Throwable t) { ctx.logError(error, t); }
            public Object getAttribute(String name) { return ctx.getAttribute(name); }
            public void setAttribute(String name, Object value) { ctx.setAttribute(name, value); }
            public Repository getRepository() { return ctx.getRepository(); }
            public InspectionContext getInspectionContext() { return ctx.getInspectionContext(); }
            public ITask getTask() { return ctx.getTask(); }
        });
    }

    private boolean handleOutputLine(String line, ExecutionContext ctx) {
        // Both markers need an '=', so a marked line without one is plain output. The split is at
        // the first '=', so a name holding '=' must send it encoded as %3D.
        int eq = line.indexOf('=');
        if (eq < 0) return false;
        if (line.startsWith(INSPECTED_PROPERTY_PRELUDE)) {
            // Name and value are URL-decoded, so '+' becomes a space: "INSPECTED:port=8080" sets
            // port to "8080".
            String name = URLDecoder.decode(line.substring(INSPECTED_PROPERTY_PRELUDE.length(), eq), StandardCharsets.UTF_8);
            PropertyDescriptor pd = inspectedItem.getType().getDescriptor().getPropertyDescriptor(name);
            // An unknown name logs an error and returns false, so the raw line is also written to
            // the output log.
            if (pd == null) {
                ctx.logError("Inspected unknown property " + name);
                return false;
            }
            inspectedItem.setProperty(name, URLDecoder.decode(line.substring(eq + 1), StandardCharsets.UTF_8));
            // The item is reported after each property line, so three INSPECTED lines report it
            // three times.
            ctx.getInspectionContext().inspected(inspectedItem);
            return true;
        }
        if (line.startsWith(DISCOVERED_ITEM_PRELUDE)) {
            String id = URLDecoder.decode(line.substring(DISCOVERED_ITEM_PRELUDE.length(), eq), StandardCharsets.UTF_8);
            // The id is URL-decoded, but the type text is only trimmed before Type.valueOf
            // resolves it.
            ctx.getInspectionContext().discovered(Type.valueOf(line.substring(eq + 1).trim()).getDescriptor().newInstance(id));
            return true;
        }
        return false;
    }
}
