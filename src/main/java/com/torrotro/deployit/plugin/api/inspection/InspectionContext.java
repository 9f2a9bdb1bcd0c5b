package com.torrotro.deployit.plugin.api.inspection;

import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.Map;

/** Collects the steps of an inspection and the items they find (discovered) and fill in (inspected). */
public interface InspectionContext {
    void discovered(ConfigurationItem item);

    void inspected(ConfigurationItem item);

    void addStep(Step step);

    /** The discovered items by id. */
    Map<String, ConfigurationItem> getDiscovered();

    /** The inspected items by id. */
    Map<String, ConfigurationItem> getInspected();
}
