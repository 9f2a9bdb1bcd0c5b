/*
 * Gives rule steps a default execution order and plan description once the rule has set the step's
 * parameters. doPostConstruct keeps any value already set, by the constructor or by the rule, and
 * derives only the missing ones from the delta in the post-construct context. execute hands off to
 * doExecute, so a subclass overrides one of the two.
 */
package com.torrotro.deployit.plugin.steps;

import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.api.rules.RulePostConstruct;
import com.torrotro.deployit.plugin.api.rules.StepParameter;
import com.torrotro.deployit.plugin.api.rules.StepPostConstructContext;
import com.torrotro.deployit.plugin.api.udm.Deployed;

/**
 * A rule step whose order and description, when the rule leaves them out, follow from what the
 * rule is applied to: destroy 40, create and modify 60, anything else 50.
 */
public abstract class CalculatedStep implements Step {
    /**
     * Calculated: when the rule gives no order, doPostConstruct fills it in, so it is non-null by
     * the time getOrder reads it.
     */
    @StepParameter(description = "The execution order of this step", calculated = true)
    private Integer order;

    @StepParameter(description = "Description of this step, as it should appear in the plan", calculated = true)
    private String description;

    protected CalculatedStep() {
    }

    protected CalculatedStep(Integer order, String description) {
        this.order = order;
        this.description = description;
    }

    /**
     * Runs after the rule's parameters are set; a value that is already non-null is never
     * replaced.
     */
    @RulePostConstruct
    public void doPostConstruct(StepPostConstructContext ctx) {
        Delta delta = ctx.getDelta();
        if (order == null) {
            // Without a delta, for example for a rule not applied to a deployed, the order is 50;
            // NOOP and any other operation also give 50.
            order = delta == null ? 50 : switch (delta.getOperation()) {
                case DESTROY -> 40;
                case CREATE, MODIFY -> 60;
                default -> 50;
            };
        }
        if (description == null) {
            // The current deployed is used, else the previous one, so a DESTROY delta, which has
            // only a previous, still names what it removes.
            Deployed<?, ?> deployed = delta == null ? null : delta.getDeployed() != null ? delta.getDeployed() : delta.getPrevious();
            // The first letter of the operation is kept and the rest lowercased: MODIFY of
            // deployed app on container srv gives "Modify app on srv".
            description = deployed == null ? getClass().getSimpleName()
                    : delta.getOperation().name().charAt(0) + delta.getOperation().name().substring(1).toLowerCase()
                    + " " + deployed.getName() + " on " + deployed.getContainer().getName();
        }
    }

    /** Runs the step through doExecute, which a step that does not override execute provides. */
    @Override
    public StepExitCode execute(ExecutionContext ctx) throws Exception {
        return doExecute(ctx);
    }

    /**
     * A subclass must override this or execute; reaching this default fails the step run with the
     * class name in the message.
     */
    protected StepExitCode doExecute(ExecutionContext ctx) throws Exception {
        throw new UnsupportedOperationException(getClass().getName() + " does not say how it runs");
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
