/*
 * Turns added and deleted WebLogic artifact mappings of a deployment change into ordered deploy,
 * start, undeploy and retirement steps. The inherited addition hook does not write to its step
 * list. It sorts each mapping's deploy steps into bucket fields by stage mode, and puts start
 * steps in their own bucket. The deletion hook writes undeploys directly, except side-by-side
 * ones, which it holds back. The public generate methods then emit those buckets. So
 * generateDeploySteps must run before generateStartSteps. Both generateUndeploySteps and
 * generateDeploySteps must run before generateRetimentSteps, which reads the held-back steps and
 * the longest retirement timeout gathered along the way.
 */
package com.torrotro.deployit.plugin.wls.mapper;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.torrotro.deployit.Change;
import com.torrotro.deployit.ResolutionException;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.DeploymentPackage;
import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.ci.artifact.NamedDeployableArtifact;
import com.torrotro.deployit.ci.artifact.mapping.DeployableArtifactMapping;
import com.torrotro.deployit.ci.artifact.mapping.PlaceholderFormat;
import com.torrotro.deployit.ci.mapping.KeyValuePair;
import com.torrotro.deployit.mapper.Pair;
import com.torrotro.deployit.mapper.StepGeneratingMapper;
import com.torrotro.deployit.plugin.wls.ci.WlsArtifactMapping;
import com.torrotro.deployit.plugin.wls.ci.WlsCluster;
import com.torrotro.deployit.plugin.wls.ci.WlsDeploymentStrategy;
import com.torrotro.deployit.plugin.wls.ci.WlsServer;
import com.torrotro.deployit.plugin.wls.ci.WlsSharedLibrary;
import com.torrotro.deployit.plugin.wls.ci.WlsSharedLibraryJar;
import com.torrotro.deployit.plugin.wls.ci.WlsStageMode;
import com.torrotro.deployit.plugin.wls.ci.WlsTarget;
import com.torrotro.deployit.plugin.wls.step.ModifyDeploymentOrderStep;
import com.torrotro.deployit.plugin.wls.step.StartApplicationStep;
import com.torrotro.deployit.plugin.wls.step.StopApplicationStep;
import com.torrotro.deployit.plugin.wls.step.WaitingStep;
import com.torrotro.deployit.plugin.wls.step.Wls8DeployArtifactStep;
import com.torrotro.deployit.plugin.wls.step.Wls8DeployNoStageArtifactStep;
import com.torrotro.deployit.plugin.wls.step.Wls8UndeployArtifactStep;
import com.torrotro.deployit.plugin.wls.step.WlsDeployArtifactStep;
import com.torrotro.deployit.plugin.wls.step.WlsDeployNoStageArtifactStep;
import com.torrotro.deployit.plugin.wls.step.WlsUndeployArtifactStep;
import com.torrotro.deployit.steps.CopyStep;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Every mapping this class receives is cast to WlsArtifactMapping in the hooks and the comparator,
 * so a mapping of any other class fails with ClassCastException.
 */
public class WlsArtifactMapper<S extends NamedDeployableArtifact, M extends DeployableArtifactMapping<? super S, ? super T>, T extends WlsTarget>
        extends StepGeneratingMapper<S, M, T> {

    protected List<Step> stageSteps = Lists.newArrayList(); // Contains steps generated when stage mode is set to Stage
    protected List<Step> noStageSteps = Lists.newArrayList(); // Contains steps generated when stage mode is set to NoStage
    protected List<Step> startSteps = Lists.newArrayList(); // Contains steps generated when artifacts must be started

    /**
     * A hash set, so the copy steps come out in no defined order when generateDeploySteps appends
     * them; generateNoStageModeDeploysSteps fills it once per host.
     */
    protected Set<CopyStep> copySteps = Sets.newHashSet(); // Contains copy steps necessary by the nostage deployment
    protected List<Step> retirementSteps = Lists.newArrayList(); // Contains the steps to retire the older version

    // Default application version when the information is missing.
    // It combines the application label and the package version, so that
    // packages with the same version of different applications are distinguished.
    protected final String defaultOldVersion;
    /**
     * Either value is null when the matching revision of the change is null, as
     * fetchDefaultVersion returns null for a null deployment.
     */
    protected final String defaultNewVersion;

    // When the deployment strategy is "Side by Side", the version must be enabled.
    // Retiring the older versions waits for the longest retirement timeout
    // of all the modified applications.
    private long retirementTimeout = -1;

    /**
     * Orders mappings by ascending deployment order by subtracting the two values: orders 10 and
     * 100 give -90, so the order-10 mapping sorts first.
     */
    private final Ordering<M> byDeploymentOrder = new Ordering<M>() {
        public int compare(M m1, M m2) {
            WlsArtifactMapping am1 = (WlsArtifactMapping) m1;
            WlsArtifactMapping am2 = (WlsArtifactMapping) m2;
            return am1.getDeploymentOrder() - am2.getDeploymentOrder();
        }
    };

    /**
     * Sorts the inherited addedMappings ascending and deletedMappings in reverse, so removal
     * undoes deployment from the highest order down; e.g. orders 10 and 50 deploy as 10, 50 and
     * are removed as 50, 10.
     */
    public WlsArtifactMapper(Change<Deployment> change) {
        super(change);
        defaultOldVersion = fetchDefaultVersion(change.getOldRevision());
        defaultNewVersion = fetchDefaultVersion(change.getNewRevision());
        Collections.sort(addedMappings, byDeploymentOrder);
        Collections.sort(deletedMappings, byDeploymentOrder.reverse());
    }

    /**
     * Builds the fallback version from the deployment's package. Label "Applications/Shop" with
     * version "1.0" gives "Applications/Shop-1.0", then "Shop-1.0" after stripping "Applications/"
     * and any remaining slashes. With no application, version "2.3" gives "v-2.3".
     */
    private String fetchDefaultVersion(Deployment deployment) {
        if (deployment == null) {
            return null;
        }
        DeploymentPackage aPackage = deployment.getSource();
        if (aPackage.getApplication() == null) {
            return "v-" + aPackage.getVersion(); // Prefixed so the app version does not start with a digit.
        }

        String version = aPackage.getApplication().getLabel() + "-" + aPackage.getVersion();
        version = version.replace("Applications/", "");
        version = version.replace("/", "");
        return version;
    }

    /**
     * Adds nothing to the given list: the deploy steps go to stageSteps or noStageSteps, with
     * their copies in copySteps, and start steps go to startSteps, to be emitted later by
     * generateDeploySteps and generateStartSteps.
     */
    @Override
    protected void generateAdditionStepsForAddedMapping(S newMappingSource, M newMapping, T newMappingTarget,
            List<Step> steps) {
        WlsArtifactMapping mapping = (WlsArtifactMapping) newMapping;
        if (!isNoStageMode(mapping)) {
            stageSteps.addAll(generateStageModeDeploysSteps(mapping));
        } else {
            noStageSteps.addAll(generateNoStageModeDeploysSteps(mapping, copySteps));
        }

        startSteps.addAll(generateStartStep(mapping));
    }

    /**
     * Writes undeploy steps straight into the given list, except under SIDE_BY_SIDE, where they
     * are held in retirementSteps until generateRetimentSteps.
     */
    @Override
    protected void generateDeletionStepsForDeletedMapping(S oldMappingSource, M oldVersionOfModifiedMapping,
            T oldMappingTarget, List<Step> steps) {
        WlsArtifactMapping mapping = (WlsArtifactMapping) oldVersionOfModifiedMapping;

        WlsTarget target = mapping.getTarget();
        NamedDeployableArtifact artifact = mapping.getSource();

        // WLS 8 does not take the version into account.
        if (target.isRunningVersion8()) {
            steps.add(new Wls8UndeployArtifactStep(target, artifact));
            return;
        }

        // When there is no version, the default one is used.
        String appVersion = getAppVersion(mapping, defaultOldVersion);

        // CLASSIC stops, then undeploys; STOP_START only undeploys. Both pass a version only for
        // versioned artifacts, while SIDE_BY_SIDE always passes appVersion, which is null when the
        // artifact is not versioned.
        switch (mapping.getDeploymentStrategy()) {
            case CLASSIC:
                if (mapping.isVersionnedArtifact()) {
                    steps.add(new StopApplicationStep(target, artifact, appVersion));
                    steps.add(new WlsUndeployArtifactStep(target, artifact, appVersion));
                } else {
                    steps.add(new StopApplicationStep(target, artifact));
                    steps.add(new WlsUndeployArtifactStep(target, artifact));
                }
                break;
            case STOP_START:
                if (mapping.isVersionnedArtifact()) {
                    steps.add(new WlsUndeployArtifactStep(target, artifact, appVersion));
                } else {
                    steps.add(new WlsUndeployArtifactStep(target, artifact));
                }
                break;
            // The old version is left in place here; its stop and undeploy are emitted only when
            // generateRetimentSteps is called.
            case SIDE_BY_SIDE:
                retirementSteps.add(new StopApplicationStep(target, artifact, appVersion));
                retirementSteps.add(new WlsUndeployArtifactStep(target, artifact, appVersion));
                break;
        }
    }

    /**
     * Returns null when the mapping is not versioned, the given default when its version is blank,
     * and otherwise the mapping's own version; e.g. versioned with version "" and default
     * "Shop-1.0" gives "Shop-1.0".
     */
    private String getAppVersion(WlsArtifactMapping mapping, String defaultVersion) {
        if (!mapping.isVersionnedArtifact()) {
            return null;
        }
        if (StringUtils.isBlank(mapping.getVersion())) {
            return defaultVersion;
        }
        return mapping.getVersion();
    }

    /**
     * This call is what fills retirementSteps for SIDE_BY_SIDE mappings, so it has to precede
     * generateRetimentSteps.
     */
    public void generateUndeploySteps(List<Step> steps) {
        generateDeletionSteps(steps);
    }

    /**
     * The buckets are appended after whatever generateAdditionSteps adds, in the order stage
     * deploys, copies, no-stage deploys, so each artifact and plan is copied to its hosts before a
     * no-stage deploy refers to the copied path.
     */
    public void generateDeploySteps(List<Step> steps) {
        generateAdditionSteps(steps);

        steps.addAll(stageSteps);
        steps.addAll(copySteps);
        steps.addAll(noStageSteps);
    }

    /**
     * Emits only what the addition hook collected, so it yields nothing unless generateDeploySteps
     * ran first.
     */
    public void generateStartSteps(List<Step> steps) {
        steps.addAll(startSteps);
    }

    /**
     * Puts one WaitingStep ahead of the retirement steps, but only when the timeout is positive
     * and something is to be retired; e.g. timeouts 30 and 120 give WaitingStep(120). With no
     * side-by-side modified mapping, the timeout stays -1 and no wait is added.
     */
    public void generateRetimentSteps(List<Step> steps) {
        if (retirementTimeout > 0 && !retirementSteps.isEmpty()) {
            steps.add(new WaitingStep(retirementTimeout));
        }
        steps.addAll(retirementSteps);
    }

    // ==== Start step generation ===
    private Collection<? extends Step> generateStartStep(WlsArtifactMapping mapping) {
        // Yields at most one start step. CLASSIC and SIDE_BY_SIDE start the new version, using
        // defaultNewVersion as the fallback when the artifact is versioned. STOP_START and WLS 8
        // targets get none.
        List<Step> steps = Lists.newArrayList();
        WlsTarget target = mapping.getTarget();

        // Wls8 does not start after the deployment.
        if (target.isRunningVersion8()) {
            return Collections.emptyList();
        }

        switch (mapping.getDeploymentStrategy()) {
            case CLASSIC:
            case SIDE_BY_SIDE:
                if (mapping.isVersionnedArtifact()) {
                    steps.add(new StartApplicationStep(target, mapping.getSource(),
                            getAppVersion(mapping, defaultNewVersion)));
                } else {
                    steps.add(new StartApplicationStep(target, mapping.getSource()));
                }
                break;
        }
        return steps;
    }

    // === Deploy steps generation ===
    private List<? extends Step> generateNoStageModeDeploysSteps(WlsArtifactMapping m, Set<CopyStep> copySteps) {
        // For each host behind the target, queues a copy of the artifact from the local host into
        // the staging directory, plus the deployment plan if set, then builds one no-stage deploy
        // step. E.g. staging dir "/stage", separator "/", artifact "shop" with extension "ear"
        // gives "/stage/shop.ear"; the plan goes to its own staging dir as "shop.xml".
        List<Step> steps = Lists.newArrayList();
        Map<String, String> propertyMap = KeyValuePair.toMap(m.getKeyValuePairs());
        PlaceholderFormat placeholderFormat = m.getPlaceholderFormat();
        WlsTarget target = m.getTarget();

        String remoteDestination = "";
        String remoteDeploymentPlanDestination = "";
        // The destination is recomputed per host with that host's separator, and the deploy step
        // receives the value from the last host iterated. When findHosts returns no host, no copy
        // is queued, no directory check runs and the path stays empty.
        for (Host remoteHost : findHosts(target)) {
            String separator = remoteHost.getFileSeparator();
            if (StringUtils.isBlank(m.getStagingDirectory())) {
                throw new IllegalArgumentException("With noStage Mode, a staging directory must be filled.");
            }
            remoteDestination = m.getStagingDirectory() + separator + m.getSource().getName() + "."
                    + getExtension(m.getSource());
            CopyStep copyStepArtifact = new CopyStep(Host.getLocalHost(), m.getSource().getLocation(), remoteHost,
                    remoteDestination, propertyMap, placeholderFormat);
            copyStepArtifact.setCreateToplevelDirectory(true);
            copySteps.add(copyStepArtifact);

            if (m.getDeploymentPlan() != null) {
                if (StringUtils.isBlank(m.getDeploymentPlanStagingDirectory())) {
                    throw new IllegalArgumentException("With a deployment plan, a deployment plan staging directory must be filled.");
                }
                remoteDeploymentPlanDestination = m.getDeploymentPlanStagingDirectory() + separator
                        + m.getSource().getName() + ".xml";
                CopyStep copyStepPlan = new CopyStep(Host.getLocalHost(), m.getDeploymentPlan().getLocation(),
                        remoteHost, remoteDeploymentPlanDestination, propertyMap, placeholderFormat);
                copyStepPlan.setCreateToplevelDirectory(true);
                copySteps.add(copyStepPlan);
            }
        }

        // WLS 8 targets get only the plain no-stage deploy, with no plan, version or
        // deployment-order handling.
        if (target.isRunningVersion8()) {
            steps.add(new Wls8DeployNoStageArtifactStep(target, m.getSource(), remoteDestination));
            return steps;
        }

        WlsDeployNoStageArtifactStep step = new WlsDeployNoStageArtifactStep(target, m.getSource(), remoteDestination);
        steps.add(step);

        if (m.getDeploymentPlan() != null) {
            step.setRemoteDeploymentPlanPath(remoteDeploymentPlanDestination);
        }

        // This kind of deployment does not support the versioned applications currently.
        if (m.isVersionnedArtifact()) {
            throw new ResolutionException("nostage mode does not support the versioned applications");
        }

        // A ModifyDeploymentOrderStep follows the deploy only when the mapping's order is not 100.
        if (m.getDeploymentOrder() != 100) {
            if (m.isVersionnedArtifact()) {
                steps.add(new ModifyDeploymentOrderStep(target, m.getSource(), getAppVersion(m, defaultNewVersion),
                        m.getDeploymentOrder()));
            } else {
                steps.add(new ModifyDeploymentOrderStep(target, m.getSource(), m.getDeploymentOrder()));
            }
        }
        return steps;
    }

    // === Stage mode deploy steps generation ===
    private List<? extends Step> generateStageModeDeploysSteps(WlsArtifactMapping m) {
        // Builds the staged deploy step, which carries the placeholder map. It is then configured
        // with plan, version, retire timeout and library flag as the mapping requires, and
        // followed by an optional deployment-order step.
        List<Step> steps = Lists.newArrayList();
        Map<String, String> propertyMap = KeyValuePair.toMap(m.getKeyValuePairs());
        PlaceholderFormat placeholderFormat = m.getPlaceholderFormat();
        WlsTarget target = m.getTarget();

        if (target.isRunningVersion8()) {
            steps.add(new Wls8DeployArtifactStep(target, m.getSource(), propertyMap, placeholderFormat));
            return steps;
        }

        WlsDeployArtifactStep step = new WlsDeployArtifactStep(target, m.getSource(), propertyMap, placeholderFormat);
        steps.add(step);

        // Deployment plan specified
        if (m.getDeploymentPlan() != null) {
            // The plan's remote path uses the domain's active host separator, e.g. "/plans" + "/"
            // + "shop" + ".xml" gives "/plans/shop.xml".
            Host activeHost = target.getDomain().getActiveHost();
            String remoteDeploymentPlanDestination = m.getDeploymentPlanStagingDirectory() + activeHost.getFileSeparator()
                    + m.getSource().getName() + ".xml";
            if (StringUtils.isBlank(m.getDeploymentPlanStagingDirectory())) {
                throw new IllegalArgumentException("With a deployment plan, a deployment plan staging directory must be filled.");
            }
            step.setDeploymentPlan(m.getDeploymentPlan(), remoteDeploymentPlanDestination);
        }

        if (m.isVersionnedArtifact()) {
            step.setAppVersion(getAppVersion(m, defaultNewVersion));
        }

        // Side-by-side requires a versioned mapping. Only the new side of a modified mapping gets
        // a retire timeout, which also raises retirementTimeout to the largest seen, e.g. 30 then
        // 120 leaves 120.
        if (m.getDeploymentStrategy().equals(WlsDeploymentStrategy.SIDE_BY_SIDE)) {
            // Versioned artifact
            if (!m.isVersionnedArtifact()) {
                throw new ResolutionException("In a Side by Side strategy mode, the version must be enabled");
            }

            if (isModifiedMapping(m)) {
                int artifactRetireTimeout = m.getRetireTimeout();
                step.setRetireTimeout(artifactRetireTimeout);

                // Set always the longest retirement timeout
                if (artifactRetireTimeout > retirementTimeout) {
                    retirementTimeout = artifactRetireTimeout;
                }
            }
        }

        // Sources of type WlsSharedLibraryJar are flagged as library modules on the deploy step.
        if (m.getSource() instanceof WlsSharedLibraryJar) {
            step.setLibraryModule(true);
        }

        if (m.getDeploymentOrder() != 100) {
            if (m.isVersionnedArtifact()) {
                steps.add(new ModifyDeploymentOrderStep(target, m.getSource(), getAppVersion(m, defaultNewVersion),
                        m.getDeploymentOrder()));
            } else {
                steps.add(new ModifyDeploymentOrderStep(target, m.getSource(), m.getDeploymentOrder()));
            }
        }
        return steps;
    }

    // Checks whether the mapping is the new side of a modified mapping.
    private boolean isModifiedMapping(final WlsArtifactMapping m) {
        // Scans every modified pair and compares its second element with equals; true if at least
        // one pair matches.
        return Collections2.filter(modifiedMappings, new Predicate<Pair<M, M>>() {
            @Override
            public boolean apply(Pair<M, M> input) {
                return input.getSecond().equals(m);
            }
        }).size() > 0;
    }

    /**
     * Shared libraries use the lowercased text of their type. Any other artifact must expose a
     * public field named ARCHIVE_EXTENSION, read by reflection; a missing, unreadable or null
     * field becomes a RuntimeException naming the artifact.
     */
    private String getExtension(NamedDeployableArtifact artifact) {
        if (artifact instanceof WlsSharedLibrary) {
            WlsSharedLibrary sharedLibrary = (WlsSharedLibrary) artifact;
            return sharedLibrary.getSharedLibraryType().toString().toLowerCase();
        }
        try {
            Field field = artifact.getClass().getField("ARCHIVE_EXTENSION");
            return field.get(artifact).toString();
        } catch (Exception e) {
            throw new RuntimeException("Unexpected artifact " + artifact, e);
        }
    }

    /**
     * Gives the server's own host, or the host of every server in a cluster. As a set, a host
     * shared by several servers appears once by Host equality; targets of any other kind give an
     * empty set.
     */
    private Set<Host> findHosts(WlsTarget target) {
        Set<Host> hosts = Sets.newHashSet();

        if (target instanceof WlsServer) {
            WlsServer server = (WlsServer) target;
            hosts.add(server.getHost());
        }

        if (target instanceof WlsCluster) {
            WlsCluster cluster = (WlsCluster) target;
            for (WlsServer server : cluster.getServers()) {
                hosts.add(server.getHost());
            }
        }
        return hosts;
    }

    /**
     * A cluster uses only the mapping's stage mode; a standalone server is no-stage if either the
     * server or the mapping says NoStage; any other target falls back to the mapping.
     */
    private boolean isNoStageMode(WlsArtifactMapping artefactMapping) {
        WlsTarget target = artefactMapping.getTarget();
        if (target instanceof WlsCluster) {
            return artefactMapping.getStageMode().equals(WlsStageMode.NoStage);
        } else if (target instanceof WlsServer) {
            WlsServer server = (WlsServer) target;
            return server.getStageMode().equals(WlsStageMode.NoStage)
                    || artefactMapping.getStageMode().equals(WlsStageMode.NoStage);
        } else {
            return artefactMapping.getStageMode().equals(WlsStageMode.NoStage);
        }
    }
}
