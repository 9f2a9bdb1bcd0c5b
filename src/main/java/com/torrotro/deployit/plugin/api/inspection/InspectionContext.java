package com.torrotro.deployit.plugin.api.inspection;

import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

/** Collects the steps of an inspection and the items they find (discovered) and fill in (inspected). */
public interface InspectionContext {
    void discovered(ConfigurationItem item);

    void inspected(ConfigurationItem item);

    void addStep(Step step);
}
