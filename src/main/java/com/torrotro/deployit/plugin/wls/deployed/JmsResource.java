/*
 * Plans a JMS resource's create, modify and destroy steps from hidden script, verb and order
 * properties, each step with a checkpoint on the delta. An operation whose script is unset adds no
 * step. A modify without a modify script falls back to destroying the previous resource and
 * creating the new one.
 */
package com.torrotro.deployit.plugin.wls.deployed;

import com.google.common.base.Strings;
import com.torrotro.deployit.plugin.api.deployment.planning.Create;
import com.torrotro.deployit.plugin.api.deployment.planning.DeploymentPlanningContext;
import com.torrotro.deployit.plugin.api.deployment.planning.Destroy;
import com.torrotro.deployit.plugin.api.deployment.planning.Modify;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.wls.container.JmsTarget;
import com.torrotro.deployit.plugin.wls.resource.JmsResourceSpec;

/** A resource of a JMS module, created, modified and destroyed on its targets by WLST scripts. */
@SuppressWarnings("serial")
@Metadata(virtual = true, description = "Base class for all JMS resources of a JMS module")
public class JmsResource<D extends JmsResourceSpec, C extends JmsTarget> extends BaseWlsDeployed<D, C> {
    @Property(description = "Name of the JMS module of the resource")
    private String jmsModuleName;

    @Property(required = false, description = "JNDI name of the resource")
    private String jndiName;

    @Property(required = false, description = "Subdeployment of the module that targets the resource")
    private String subDeploymentName;

    @Property(hidden = true, required = false, description = "Python script invoked to create the resource")
    private String createScript;

    @Property(hidden = true, defaultValue = "Create")
    private String createVerb;

    @Property(hidden = true, defaultValue = "60")
    private int createOrder;

    @Property(hidden = true, required = false, description = "Python script invoked to modify the resource; without it, it is destroyed and created again")
    private String modifyScript;

    @Property(hidden = true, defaultValue = "Modify")
    private String modifyVerb;

    @Property(hidden = true, defaultValue = "60")
    private int modifyOrder;

    @Property(hidden = true, required = false, description = "Python script invoked to destroy the resource")
    private String destroyScript;

    @Property(hidden = true, defaultValue = "Destroy")
    private String destroyVerb;

    /**
     * With the defaults, destroy (40) has a lower order than create and modify (60).
     */
    @Property(hidden = true, defaultValue = "40")
    private int destroyOrder;

    @Create
    public void create(DeploymentPlanningContext ctx, Delta delta) {
        // Checkpointed as CREATE; the create options default to "uploadArtifactData", so the
        // artifact data is uploaded.
        addStepWithCheckpoint(ctx, delta, Operation.CREATE, createOrder, createScript, createVerb, createOptions);
    }

    @Modify
    public void modify(DeploymentPlanningContext ctx, Delta delta) {
        // In the fallback, destroy is called on the previous deployed, so its own destroy script,
        // verb, order and options apply and the description names it. Both steps checkpoint the
        // same delta, first as DESTROY and then as CREATE. The cast requires the previous deployed
        // to be a JmsResource.
        if (Strings.isNullOrEmpty(modifyScript)) {
            ((JmsResource<?, ?>) delta.getPrevious()).destroy(ctx, delta);
            create(ctx, delta);
        } else {
            addStepWithCheckpoint(ctx, delta, Operation.MODIFY, modifyOrder, modifyScript, modifyVerb, modifyOptions);
        }
    }

    @Destroy
    public void destroy(DeploymentPlanningContext ctx, Delta delta) {
        // When modify calls this on the previous deployed, "this" is the old resource, so the
        // script's "deployed" variable is the old one.
        addStepWithCheckpoint(ctx, delta, Operation.DESTROY, destroyOrder, destroyScript, destroyVerb, destroyOptions);
    }

    public String getJmsModuleName() {
        return jmsModuleName;
    }
}
