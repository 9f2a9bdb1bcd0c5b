/*
 * Gives CapturingExecutionContext the inspection execution context interface and forwards
 * discovered items to the wrapped context.
 */
package com.torrotro.deployit.test.support;

import com.torrotro.deployit.plugin.api.inspection.InspectionExecutionContext;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

public class CapturingInspectionExecutionContext extends CapturingExecutionContext<InspectionExecutionContext> implements
        InspectionExecutionContext {

    public CapturingInspectionExecutionContext(InspectionExecutionContext executionContext) {
        super(executionContext);
    }

    /**
     * Passes each discovered item straight to the wrapped context.
     */
    public void discovered(ConfigurationItem ci) {
        originalContext.discovered(ci);
    }

}
