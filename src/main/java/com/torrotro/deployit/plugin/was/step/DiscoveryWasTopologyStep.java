/*
 * Builds a Python inspection step for a cell from its inspect script. The step gets two script
 * variables: the cell as "container" and the skip-discovery flag.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.plugin.python.PythonInspectionStep;
import com.torrotro.deployit.plugin.was.container.BaseCell;

import java.util.HashMap;
import java.util.Map;

/** Inspection step: runs the cell's inspect script through wsadmin, which reports the cell's topology. */
public class DiscoveryWasTopologyStep extends PythonInspectionStep {
    public DiscoveryWasTopologyStep(BaseCell cell, boolean skipTopologyDiscovery) {
        super(cell, cell, cell.getInspectScript(), vars(cell, skipTopologyDiscovery), "Discover the topology of " + cell.getName());
    }

    /**
     * Static because it is called inside the super constructor call, where instance methods cannot
     * yet be used.
     */
    private static Map<String, Object> vars(BaseCell cell, boolean skipTopologyDiscovery) {
        Map<String, Object> vars = new HashMap<>();
        vars.put("container", cell);
        vars.put("skipTopologyDiscovery", skipTopologyDiscovery);
        return vars;
    }
}
