/*
 * Turns each planning event into at most one ScriptExecutionStep through addStep, which adds
 * nothing when the event's script is null or empty. Each step gets its event's order, the deployed
 * and the previous deployed as template variables, and copies of the class path resources.
 * Subclasses change the template resources by overriding getTemplateResources. resolveExpression
 * evaluates a FreeMarker expression against this deployed.
 */
package com.torrotro.deployit.plugin.generic.deployed;

import com.google.common.base.Strings;
import com.torrotro.deployit.plugin.api.deployment.planning.Create;
import com.torrotro.deployit.plugin.api.deployment.planning.DeploymentPlanningContext;
import com.torrotro.deployit.plugin.api.deployment.planning.Destroy;
import com.torrotro.deployit.plugin.api.deployment.planning.Modify;
import com.torrotro.deployit.plugin.api.deployment.planning.Noop;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployed;
import com.torrotro.deployit.plugin.generic.freemarker.ConfigurationHolder;
import com.torrotro.deployit.plugin.generic.step.ScriptExecutionStep;
import com.torrotro.deployit.plugin.overthere.HostContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A deployed whose create, modify, destroy and noop are script templates run on its container's
 * host, each with the deployed (and the previous one) as variables. A modify without a script of its
 * own destroys the previous deployed and creates the new one.
 */
@SuppressWarnings("serial")
@Metadata(virtual = true, description = "A deployed handled by script templates")
public class ExecutedScript<D extends Deployable> extends BaseDeployed<D, HostContainer> {
    @Property(required = false, description = "Script template run to create the deployed")
    private String createScript;
    @Property(required = false, description = "Script template run to modify the deployed")
    private String modifyScript;
    @Property(required = false, description = "Script template run to destroy the deployed")
    private String destroyScript;
    @Property(required = false, description = "Script template run when the deployed is unchanged")
    private String noopScript;
    /**
     * Create, modify and noop default to order 50, and destroy defaults to 40.
     */
    @Property(required = false, defaultValue = "50", description = "Order of the create step")
    private int createOrder = 50;
    @Property(required = false, defaultValue = "50", description = "Order of the modify step")
    private int modifyOrder = 50;
    @Property(required = false, defaultValue = "40", description = "Order of the destroy step")
    private int destroyOrder = 40;
    @Property(required = false, defaultValue = "50", description = "Order of the noop step")
    private int noopOrder = 50;
    /**
     * These resources go with whichever script a step runs.
     */
    @Property(required = false, description = "Class path resources uploaded with the scripts")
    private Set<String> classpathResources = new HashSet<>();
    @Property(required = false, description = "Class path templates rendered and uploaded with the scripts")
    private Set<String> templateClasspathResources = new HashSet<>();

    @Create
    public void executeCreate(DeploymentPlanningContext ctx, Delta delta) {
        // When createScript is empty no step is added, and the boolean that addStep returns is not
        // used here.
        addStep(ctx, delta, createOrder, createScript, "Create");
    }

    @Modify
    public void executeModify(DeploymentPlanningContext ctx, Delta delta) {
        // Without a modifyScript, the previous deployed plans its destroy with its own script and
        // order, and then this deployed plans its create. If those two scripts are empty as well,
        // a modify adds no step. delta.getPrevious() must be an ExecutedScript.
        if (!addStep(ctx, delta, modifyOrder, modifyScript, "Modify")) {
            ((ExecutedScript<?>) delta.getPrevious()).executeDestroy(ctx, delta);
            executeCreate(ctx, delta);
        }
    }

    @Destroy
    public void executeDestroy(DeploymentPlanningContext ctx, Delta delta) {
        addStep(ctx, delta, destroyOrder, destroyScript, "Destroy");
    }

    @Noop
    public void executeNoop(DeploymentPlanningContext ctx, Delta delta) {
        // An unchanged deployed adds a step only when noopScript is set.
        addStep(ctx, delta, noopOrder, noopScript, "Noop");
    }

    /** Adds the step that runs the script, when there is one; says whether it did. */
    protected boolean addStep(DeploymentPlanningContext ctx, Delta delta, int order, String script, String verb) {
        // A false result here is what makes executeModify fall back to destroy and create.
        if (Strings.isNullOrEmpty(script)) {
            return false;
        }
        // Each step gets its own map, so steps never share variables.
        Map<String, Object> vars = new HashMap<>();
        vars.put("deployed", this);
        vars.put("previousDeployed", delta.getPrevious());
        // For example, verb "Create", a deployed named db-config and a container named tomcat give
        // the description "Create db-config on tomcat".
        ScriptExecutionStep step = new ScriptExecutionStep(order, script, getContainer(), vars,
                verb + " " + getName() + " on " + getContainer().getName());
        // The copy means later changes to the property do not reach a step that is already
        // planned.
        step.setClasspathResources(new ArrayList<>(classpathResources));
        // This goes through the overridable getTemplateResources, so ProcessedTemplate's template
        // is included.
        step.setTemplateClasspathResources(getTemplateResources());
        ctx.addStep(step);
        return true;
    }

    protected List<String> getTemplateResources() {
        // A new list on each call, so an override can add to it without touching the property.
        return new ArrayList<>(templateClasspathResources);
    }

    /** A FreeMarker expression evaluated with this deployed as "deployed". */
    protected String resolveExpression(String expression) {
        // Only "deployed" is bound, in an immutable single-entry map.
        return ConfigurationHolder.resolveExpression(expression, Map.<String, Object>of("deployed", this));
    }
}
