/*
 * Models one application version deployed into an environment: the version and environment it
 * links, the set of deployeds created for it, and the flags and orchestrator list that shape the
 * deployment plan. Fields marked with Property are stored with the item, while
 * resolvedPlaceholders lives only in memory. Collections are handed out live, so addDeployed and
 * both addDeployeds overloads write into the same set that getDeployeds returns.
 */
package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.deployment.ResolvedPlaceholder;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A version of an application deployed to an environment, with its deployeds. */
@Metadata(root = Metadata.ConfigurationItemRoot.ENVIRONMENTS, description = "A deployed application version.")
public class DeployedApplication extends BaseConfigurationItem implements com.torrotro.deployit.plugin.api.xld.AppliedDistribution {
    @Property(description = "The deployed version.")
    private Version version;

    @Property(asContainment = true, description = "The environment deployed to.")
    private Environment environment;

    /**
     * For deployeds built on BaseConfigurationItem, equality is by id, so adding one whose id
     * matches an element already present leaves the set unchanged; deployeds with a null id
     * compare by identity.
     */
    @Property(required = false, description = "The deployeds of the application.")
    private Set<Deployed> deployeds = new HashSet<>();

    @Property(required = false, description = "Undeploy the applications this one depends on along with it.")
    private boolean undeployDependencies;

    @Property(required = false, description = "Redeploy every deployed, changed or not.")
    private boolean forceRedeploy;

    @Property(required = false, hidden = true, description = "The id of the provisioning, for a provisioning deployment.")
    private String provisioningId;

    /**
     * Java serialization skips this transient field and does not rerun its initializer, so after
     * deserialization get$ResolvedPlaceholders returns null instead of an empty set.
     */
    private transient Set<ResolvedPlaceholder> resolvedPlaceholders = new HashSet<>();

    @Property(required = false, description = "The orchestrators that arrange the plan, in order.")
    private List<String> orchestrator = new ArrayList<>();

    /**
     * Unlike the other flags this is a boxed Boolean, so isParallelByContainer returns null
     * whenever the field holds null, and unboxing that result throws NullPointerException.
     */
    @Property(required = false, defaultValue = "false", description = "For a composite package: deploy per container in parallel.")
    private Boolean parallelByContainer = false;

    @Property(required = false, defaultValue = "true", description = "Optimize the deployment plan.")
    private boolean optimizePlan = true;

    @Property(required = false, hidden = true, description = "The placeholders no dictionary resolves, with their keys.")
    private Map<String, String> unresolvedPlaceholders = new HashMap<>();

    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    public Set<Deployed> getDeployeds() {
        return deployeds;
    }

    /**
     * Replaces the set with the caller's own, so later addDeployed calls write into that
     * collection; passing null makes those calls throw NullPointerException.
     */
    public void setDeployeds(Set<Deployed> deployeds) {
        this.deployeds = deployeds;
    }

    public void addDeployed(Deployed deployed) {
        deployeds.add(deployed);
    }

    /**
     * Collections.addAll adds each argument in turn, so a call with no arguments changes nothing,
     * and elements already present stay single.
     */
    public void addDeployeds(Deployed... deployeds) {
        Collections.addAll(this.deployeds, deployeds);
    }

    public void setUnresolvedPlaceholders(Map<String, String> unresolvedPlaceholders) {
        this.unresolvedPlaceholders = unresolvedPlaceholders;
    }

    /** The placeholders the deployment resolved; not stored with the item. */
    public Set<ResolvedPlaceholder> get$ResolvedPlaceholders() {
        return resolvedPlaceholders;
    }

    public List<String> getOrchestrator() {
        return orchestrator;
    }

    public void setOrchestrator(List<String> orchestrator) {
        this.orchestrator = orchestrator;
    }

    public Boolean isParallelByContainer() {
        return parallelByContainer;
    }

    public boolean isOptimizePlan() {
        return optimizePlan;
    }

    public String getProvisioningId() {
        return provisioningId;
    }

    public boolean isForceRedeploy() {
        return forceRedeploy;
    }

    public boolean isUndeployDependencies() {
        return undeployDependencies;
    }

    /**
     * Collection overload; addAll with a null collection throws NullPointerException.
     */
    public void addDeployeds(java.util.Collection<? extends Deployed> deployeds) {
        this.deployeds.addAll(deployeds);
    }
}
