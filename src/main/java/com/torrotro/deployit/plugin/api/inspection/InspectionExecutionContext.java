package com.torrotro.deployit.plugin.api.inspection;

import com.torrotro.deployit.plugin.api.execution.ExecutionContext;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

/** The context of an inspection step: it reports the items it finds. */
public interface InspectionExecutionContext extends ExecutionContext {
    void discovered(ConfigurationItem item);
}
