package com.torrotro.deployit.plugin.api.deployment.specification;

import java.util.List;

/** All the deltas of a deployment, as a contributor gets them. */
public class Deltas {
    private final List<Delta> deltas;

    public Deltas(List<Delta> deltas) {
        this.deltas = deltas;
    }

    public List<Delta> getDeltas() {
        return deltas;
    }
}
