/*
 * Pairs a deployment with the ids of the deployables picked for it.
 */
package com.torrotro.deployit.engine.api.dto;

import java.util.List;

/**
 * A deployment with the ids of the deployables to generate deployeds for.
 */
public class SelectedDeployment extends AbstractDto {
    /**
     * Held as plain id strings, not ConfigurationItemId objects; null when built with the no-arg
     * constructor.
     */
    private List<String> selectedDeployableIds;
    private Deployment deployment;

    public SelectedDeployment() {
    }

    public SelectedDeployment(List<String> selectedDeployableIds, Deployment deployment) {
        this.selectedDeployableIds = selectedDeployableIds;
        this.deployment = deployment;
    }

    public List<String> getSelectedDeployableIds() {
        return selectedDeployableIds;
    }

    public Deployment getDeployment() {
        return deployment;
    }
}
