package com.torrotro.deployit.mcp.spi.testsupport;

import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.api.dto.DeploymentInfo;
import com.torrotro.deployit.mcp.spi.DeploymentInfoPort;
import com.torrotro.deployit.mcp.spi.PageRequest;

import java.util.List;

/// Hand-rolled deployment-info stand-in recording its last call arguments.
/// Returns canned results or throws a configured exception.
public final class FakeDeploymentInfoPort implements DeploymentInfoPort {

    /**
     * Unconfigured queries return empty lists, never null.
     */
    private List<ConfigurationItemId> itemIds = List.of();
    private List<DeploymentInfo> deploymentInfos = List.of();
    private RuntimeException failure;
    private String lastMethod;
    private String lastId;
    private String lastNameFilter;
    private PageRequest lastPage;

    /// Sets the item IDs the item-ID queries return.
    public FakeDeploymentInfoPort returningItemIds(List<ConfigurationItemId> result) {
        // Both item-ID queries share this list; it is stored as given, so a null argument makes
        // them return null.
        this.itemIds = result;
        return this;
    }

    /// Sets the deployment infos the info queries return.
    public FakeDeploymentInfoPort returningDeploymentInfos(List<DeploymentInfo> result) {
        // Shared by hostsByEnvironment and environmentsByHost alike.
        this.deploymentInfos = result;
        return this;
    }

    /// Makes every subsequent call throw the failure.
    public FakeDeploymentInfoPort failingWith(RuntimeException failure) {
        // Never cleared; once set, every later call throws it.
        this.failure = failure;
        return this;
    }

    /// Returns the name of the last method invoked, or null.
    public String lastMethod() {
        return lastMethod;
    }

    /// Returns the last id argument, or null.
    public String lastId() {
        return lastId;
    }

    /// Returns the last name filter, or null.
    public String lastNameFilter() {
        return lastNameFilter;
    }

    /// Returns the last page passed through, or null.
    public PageRequest lastPage() {
        return lastPage;
    }

    @Override
    public List<ConfigurationItemId> deployedApplicationsByEnvironment(String environmentId, String nameFilter, PageRequest page) {
        record("deployedApplicationsByEnvironment", environmentId, nameFilter, page);
        return itemIds;
    }

    @Override
    public List<DeploymentInfo> hostsByEnvironment(String environmentId, String nameFilter, PageRequest page) {
        record("hostsByEnvironment", environmentId, nameFilter, page);
        return deploymentInfos;
    }

    @Override
    public List<ConfigurationItemId> deployedApplicationsByHost(String hostId, String nameFilter, PageRequest page) {
        record("deployedApplicationsByHost", hostId, nameFilter, page);
        return itemIds;
    }

    @Override
    public List<DeploymentInfo> environmentsByHost(String hostId, String nameFilter, PageRequest page) {
        record("environmentsByHost", hostId, nameFilter, page);
        return deploymentInfos;
    }

    /**
     * Arguments are recorded before the failure check, so the last* accessors also reflect a call
     * that threw. Each call overwrites all four fields, so only the most recent call is visible.
     */
    private void record(String method, String id, String nameFilter, PageRequest page) {
        this.lastMethod = method;
        this.lastId = id;
        this.lastNameFilter = nameFilter;
        this.lastPage = page;
        if (failure != null) {
            throw failure;
        }
    }
}
