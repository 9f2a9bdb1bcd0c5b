/*
 * Records what an inspection run produces: items reported as discovered, items marked inspected,
 * and steps added along the way, each kept in insertion order. Discovering an item immediately
 * runs the inspector on it with this context. An item marked inspected moves from the discovered
 * map to the inspected map.
 */
package com.torrotro.deployit.test.support;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.inspection.Inspector;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.inspection.InspectionContext;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;
import java.util.Map;

public class TestInspectionContext implements InspectionContext {
    private final Map<String, ConfigurationItem> discovered = Maps.newLinkedHashMap();
    private final Map<String, ConfigurationItem> inspected = Maps.newLinkedHashMap();
    private final List<Step> steps = Lists.newArrayList();

    @Override
    public void discovered(ConfigurationItem item) {
        // The id is required because both maps are keyed by it; a second item with the same id
        // replaces the first.
        Checks.checkArgument(item.getId() != null, "Discovered configuration item must have an id set.");
        discovered.put(item.getId(), item);
        Inspector.inspect(item, this);
    }

    public Map<String, ConfigurationItem> getDiscovered() {
        return discovered;
    }

    @Override
    public void inspected(ConfigurationItem item) {
        // Removing from discovered has no effect when the item was never discovered.
        discovered.remove(item.getId());
        inspected.put(item.getId(), item);
    }

    public Map<String, ConfigurationItem> getInspected() {
        return inspected;
    }

    @Override
    public void addStep(Step step) {
        steps.add(step);
    }

    public List<Step> getSteps() {
        return steps;
    }
}
