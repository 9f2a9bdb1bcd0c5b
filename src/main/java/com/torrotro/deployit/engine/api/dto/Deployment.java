/*
 * Mutable state of a deployment being prepared. Setters and addAll fill the deployed application
 * and its deployeds, the deployable and container choices and the dependent deployments. The
 * dependent deployments can be given flat or in ordered groups, and getGroupedRequiredDeployments
 * turns the flat form into groups when no groups are set.
 */
package com.torrotro.deployit.engine.api.dto;

import com.torrotro.deployit.plugin.api.deployment.ResolvedPlaceholder;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A deployment being prepared: the deployed application with its deployeds, the deployables and
 * containers to choose from, the placeholder values resolved for it, and the deployments of the
 * applications it depends on (in groups that go one after the other).
 */
public class Deployment extends AbstractDto {

    /**
     * Only the three cases INITIAL, UPDATE and UNDEPLOYMENT; isOfType compares against one of
     * them.
     */
    public enum DeploymentType { INITIAL, UPDATE, UNDEPLOYMENT }

    private String id;
    private DeploymentType deploymentType;
    private ConfigurationItem deployedApplication;
    /**
     * Every collection starts empty, so its getter returns null only after a setter stores null.
     */
    private List<ConfigurationItem> deployeds = new ArrayList<>();
    private List<ConfigurationItemId> deployables = new ArrayList<>();
    private List<ConfigurationItemId> containers = new ArrayList<>();
    private List<Deployment> requiredDeployments = new ArrayList<>();
    /**
     * Each inner list is one group, and the groups run in list order.
     */
    private List<List<Deployment>> groupedRequiredDeployments = new ArrayList<>();
    private Set<ResolvedPlaceholder> resolvedPlaceholders = new HashSet<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public DeploymentType getDeploymentType() {
        return deploymentType;
    }

    public void setDeploymentType(DeploymentType deploymentType) {
        this.deploymentType = deploymentType;
    }

    public ConfigurationItem getDeployedApplication() {
        return deployedApplication;
    }

    public void setDeployedApplication(ConfigurationItem deployedApplication) {
        this.deployedApplication = deployedApplication;
    }

    public List<ConfigurationItem> getDeployeds() {
        return deployeds;
    }

    public void setDeployeds(List<ConfigurationItem> deployeds) {
        this.deployeds = deployeds;
    }

    /**
     * Appends to the list currently held, with no copy, so after setDeployeds it changes the
     * caller's list.
     */
    public void addAll(List<ConfigurationItem> deployeds) {
        this.deployeds.addAll(deployeds);
    }

    /**
     * Identity comparison of the enum; while no type is set, it is true only for null.
     */
    public boolean isOfType(DeploymentType type) {
        return deploymentType == type;
    }

    public List<ConfigurationItemId> getDeployables() {
        return deployables;
    }

    public void setDeployables(List<ConfigurationItemId> deployables) {
        this.deployables = deployables;
    }

    public List<ConfigurationItemId> getContainers() {
        return containers;
    }

    public void setContainers(List<ConfigurationItemId> containers) {
        this.containers = containers;
    }

    public List<Deployment> getRequiredDeployments() {
        return requiredDeployments;
    }

    public void setRequiredDeployments(List<Deployment> requiredDeployments) {
        this.requiredDeployments = requiredDeployments;
    }

    /** Without groups, the required deployments (the older, flat form) go one after the other. */
    public List<List<Deployment>> getGroupedRequiredDeployments() {
        // With requiredDeployments [A, B] and no groups, the result is [[A], [B]], so each runs on
        // its own, in order. The list is rebuilt on each call, so changes to it are not kept. When
        // groups are set, they win, and the flat list is ignored here.
        if (groupedRequiredDeployments.isEmpty() && !requiredDeployments.isEmpty()) {
            List<List<Deployment>> groups = new ArrayList<>();
            requiredDeployments.forEach(d -> groups.add(java.util.Collections.singletonList(d)));
            return groups;
        }
        return groupedRequiredDeployments;
    }

    public void setGroupedRequiredDeployments(List<List<Deployment>> groupedRequiredDeployments) {
        this.groupedRequiredDeployments = groupedRequiredDeployments;
    }

    /**
     * No setter: callers add placeholders to the returned set.
     */
    public Set<ResolvedPlaceholder> getResolvedPlaceholders() {
        return resolvedPlaceholders;
    }
}
