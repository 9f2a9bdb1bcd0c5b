package com.torrotro.deployit.plugin.wmq.runbook;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.ChangePlan;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.plugin.wmq.ci.WmqTCPListener;
import com.torrotro.deployit.plugin.wmq.step.ModifyWmqTCPListenerStep;
import com.torrotro.deployit.reflect.ConfigurationItemReflectionUtils;
import com.torrotro.deployit.util.SingleTypeHandlingRunBook;

import java.util.List;

/**
 * WmqTCPListener runbook
 */
public class WmqTCPListenerRunBook extends SingleTypeHandlingRunBook<WmqTCPListener> {

    public WmqTCPListenerRunBook() {
        super(WmqTCPListener.class);
    }

    /**
     * Adds at most one step, and only when the change is a modification and the two revisions
     * differ under the reflection comparison. Creations, deletions and unchanged listeners add
     * nothing here.
     */
    @Override
    protected void resolve(final Change<WmqTCPListener> change, final ChangePlan changePlan, final List<Step> steps) {

        final WmqTCPListener oldListener = change.getOldRevision();
        final WmqTCPListener newListener = change.getNewRevision();
        boolean identical = ConfigurationItemReflectionUtils.isIdentical(oldListener, newListener);

        // modify in place only when both revisions are attached to a queue manager
        if (!identical && change.isModification() && oldListener.getWmqQueueManager() != null &&  newListener.getWmqQueueManager() != null ) {
            // The step is bound to the queue manager of the new revision, not the old one.
            steps.add(new ModifyWmqTCPListenerStep(newListener, newListener.getWmqQueueManager()));
        }
    }

}
