/*
 * Collects deployeds made by a generator, keeping them in the order they were added or merged.
 */
package com.torrotro.deployit.service.deployment;

import com.torrotro.deployit.plugin.api.udm.Deployed;

import java.util.ArrayList;
import java.util.List;

/** The deployeds a generator made, in the order made. */
public class GeneratedDeployeds {
    private final List<Deployed> deployeds = new ArrayList<>();

    public List<Deployed> getDeployeds() {
        // Returns the live list, so a caller can change what later generators and merge see.
        return deployeds;
    }

    public void addDeployed(Deployed<?, ?> deployed) {
        deployeds.add(deployed);
    }

    public void merge(GeneratedDeployeds other) {
        deployeds.addAll(other.deployeds);
    }
}
