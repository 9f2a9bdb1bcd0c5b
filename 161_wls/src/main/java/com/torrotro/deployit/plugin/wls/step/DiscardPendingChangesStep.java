package com.torrotro.deployit.plugin.wls.step;

import com.google.common.collect.Lists;
import com.torrotro.deployit.plugin.wls.ci.WlsDomain;

/**
 * Discards pending changes on the Weblogic domain. Its important to notice that this may rollback
 * changes that were made manually.
 */
public class DiscardPendingChangesStep extends SimpleWlstExecutingStep {

    public static final String SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/wls/step/discard-changes.py";

    /**
     * The script takes no arguments, hence the empty list; it acts on whatever changes are pending
     * in the domain.
     */
    public DiscardPendingChangesStep(WlsDomain weblogicDomain) {
        super("Discarding pending changes in WebLogic domain " + weblogicDomain, weblogicDomain, SCRIPT_RESOURCE_PATH,
                Lists.newArrayList());
    }
}
