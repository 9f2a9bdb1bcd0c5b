package com.torrotro.deployit.plugin.steps;

import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.rules.StepPostConstructContext;
import com.torrotro.deployit.plugin.api.udm.Deployed;

/** The container a rule step works on when the rule names none: that of the deployed it is applied to. */
public final class TargetContainerJavaHelper {
    private TargetContainerJavaHelper() {
    }

    /** The container of the (current, else previous) deployed when it is of the given class; else null. */
    public static <T> T defaultTargetContainer(StepPostConstructContext ctx, Class<T> containerClass) {
        Delta delta = ctx.getDelta();
        if (delta == null) {
            return null;
        }
        Deployed<?, ?> deployed = delta.getDeployed() != null ? delta.getDeployed() : delta.getPrevious();
        Object container = deployed == null ? null : deployed.getContainer();
        return containerClass.isInstance(container) ? containerClass.cast(container) : null;
    }
}
