/*
 * Adds an optional error destination to a JMS destination's deployment plan. On create or modify,
 * setErrorQueue validates the link and, if one is configured, adds a set step at order 61. On
 * destroy or modify, unsetErrorQueue adds an unset step at order 37 when the previous deployed had
 * an error destination. A modify that changes the link therefore plans both an unset and a set
 * step.
 */
package com.torrotro.deployit.plugin.wls.deployed;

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

@Metadata(virtual = true, description = "Base class for all JMS destinations, which can have a error destination property defined on them")
public class JmsDestination<D extends JmsResourceSpec, C extends JmsTarget, E extends JmsDestination> extends JmsResource<D, C> {

    /**
     * Null means no error destination; validate requires a different object with an equal
     * container and the same JMS module name.
     */
    @Property(required = false, category = "Delivery Failure", description = "Target error destination for messages that have expired or reached their redelivery limit")
    private E errorDestination;

    @Property(hidden = true, defaultValue = "id, name, type, properties, deployable, container, createScript, createVerb, createOrder, modifyScript, modifyVerb, modifyOrder, destroyScript, destroyVerb, destroyOrder, " +
            "securityPermissions, inheritPermissions, exposeDeployedApplication, jndiName, jmsModuleName, subDeploymentName, errorDestination, setErrorDestinationScript," +
            " setErrorDestinationVerb, setErrorDestinationOrder, unsetErrorDestinationVerb, unsetErrorDestinationOrder, unsetErrorDestinationScript, restartTarget, libraryScripts, discoverOrder, createOptions, modifyOptions, destroyOptions, noopOptions")
    private String standardPropertiesNotToExpose;

    @Property(hidden = true, required = false, description = "Python script invoked to set error destination on this jms resource")
    private String setErrorDestinationScript;

    @Property(hidden = true, defaultValue = "Set error queue for")
    private String setErrorDestinationVerb;

    @Property(hidden = true, defaultValue = "61")
    private int setErrorDestinationOrder;

    @Property(hidden = true, required = false, description = "Python script invoked to unset error destination from this jms resource")
    private String unsetErrorDestinationScript;

    @Property(hidden = true, defaultValue = "Unset error queue from =")
    private String unsetErrorDestinationVerb;

    @Property(hidden = true, defaultValue = "37")
    private int unsetErrorDestinationOrder;

    public E getErrorDestination() {
        return errorDestination;
    }

    public void setErrorDestination(E errorDestination) {
        this.errorDestination = errorDestination;
    }

    /**
     * Validation runs before the step is added, so a bad link throws during planning. The step is
     * tagged Operation.CREATE even on a modify.
     */
    @Create
    @Modify
    public void setErrorQueue(DeploymentPlanningContext result, Delta delta) {
        validate();
        if(hasErrorQueue()) {
            addStepWithCheckpoint(result, delta, Operation.CREATE, setErrorDestinationOrder, setErrorDestinationScript, setErrorDestinationVerb, createOptions);
        }
    }

    /**
     * Decides from the previous deployed, not the current one, so a link that existed before is
     * unset even if the new version keeps it. The step is tagged Operation.DESTROY.
     */
    @Destroy
    @Modify
    public void unsetErrorQueue(DeploymentPlanningContext result, Delta delta) {
        JmsDestination previous = (JmsDestination) delta.getPrevious();
        if(previous.hasErrorQueue()) {
            addStepWithCheckpoint(result, delta, Operation.DESTROY, unsetErrorDestinationOrder, unsetErrorDestinationScript, unsetErrorDestinationVerb, destroyOptions);
        }
    }

    private boolean hasErrorQueue() {
        return this.getErrorDestination() != null;
    }

    /**
     * Checks run only when an error destination is set. Self-reference uses object identity, e.g.
     * queue A pointing at A throws. Container equality and module-name equality are then checked
     * in turn, and the first failure throws.
     */
    void validate() {
        if (hasErrorQueue()) {
            JmsDestination errorQueue = this.getErrorDestination();
            if (errorQueue == this) {
                throw new RuntimeException(
                        String.format("Jms destination %s can't be set as the error-destination of itself", this.getName()));
            }
            if (!this.getContainer().equals(this.getErrorDestination().getContainer())) {
                throw new RuntimeException(String.format(
                        "Jms destination %s and it's error destination %s should be targeted to the same containers", this.getName(),
                        this.getErrorDestination().getName()));
            }
            if (!this.getJmsModuleName().equals(errorQueue.getJmsModuleName())) {
                throw new RuntimeException(String.format(
                        "Jms destination %s and it's error destination %s should belong to the same jms module", this.getName(),
                        errorQueue.getName()));
            }
        }
    }
}
