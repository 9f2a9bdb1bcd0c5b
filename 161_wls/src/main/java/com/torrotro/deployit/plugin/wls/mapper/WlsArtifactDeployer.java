/*
 * Turns WebLogic artifact mappings into ordered deployment steps. Deploy steps branch on stage
 * mode: staged mappings get a single deploy step, while no-stage mappings first copy the artifact,
 * and any deployment plan, to every host of the target. After that they deploy from the remote
 * path. Undeploy and start steps branch on the mapping's deployment strategy and the target's
 * WebLogic version. The version decides between Wls8 step classes and the newer ones.
 */
package com.torrotro.deployit.plugin.wls.mapper;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.ci.artifact.NamedDeployableArtifact;
import com.torrotro.deployit.ci.artifact.mapping.PlaceholderFormat;
import com.torrotro.deployit.ci.mapping.KeyValuePair;
import com.torrotro.deployit.plugin.wls.ci.WlsArtifactMapping;
import com.torrotro.deployit.plugin.wls.ci.WlsCluster;
import com.torrotro.deployit.plugin.wls.ci.WlsServer;
import com.torrotro.deployit.plugin.wls.ci.WlsStageMode;
import com.torrotro.deployit.plugin.wls.ci.WlsTarget;
import com.torrotro.deployit.plugin.wls.step.StartApplicationStep;
import com.torrotro.deployit.plugin.wls.step.StopApplicationStep;
import com.torrotro.deployit.plugin.wls.step.Wls8DeployArtifactStep;
import com.torrotro.deployit.plugin.wls.step.Wls8DeployNoStageArtifactStep;
import com.torrotro.deployit.plugin.wls.step.Wls8UndeployArtifactStep;
import com.torrotro.deployit.plugin.wls.step.WlsDeployArtifactStep;
import com.torrotro.deployit.plugin.wls.step.WlsDeployNoStageArtifactStep;
import com.torrotro.deployit.plugin.wls.step.WlsUndeployArtifactStep;
import com.torrotro.deployit.steps.CopyStep;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class WlsArtifactDeployer {

    /**
     * The result is every staged deploy step, then every copy step, then every no-stage deploy
     * step. This order makes all files land on the hosts before any no-stage deploy reads them.
     * copySteps is a HashSet, so the copies run in no guaranteed order.
     */
    public List<? extends Step> generateDeploySteps(List<WlsArtifactMapping> mappings) {
        List<Step> stageSteps = Lists.newArrayList();
        List<Step> noStageSteps = Lists.newArrayList();
        Set<CopyStep> copySteps = Sets.newHashSet();
        for (WlsArtifactMapping mapping : mappings) {
            if (!isNoStageMode(mapping)) {
                stageSteps.addAll(generateStageModeDeploysSteps(mapping));
            } else {
                noStageSteps.addAll(generateNoStageModeDeploysSteps(mapping, copySteps));
            }
        }
        List<Step> allSteps = new ArrayList<Step>();
        allSteps.addAll(stageSteps);
        allSteps.addAll(copySteps);
        allSteps.addAll(noStageSteps);
        return allSteps;
    }


    /**
     * Adds one or two copy steps per target host to the shared copySteps set, and returns one
     * deploy step for the whole target. The deploy step gets the remoteDestination from the last
     * loop pass, so hosts with different separators all deploy from the last host's path. If the
     * target has no hosts, both paths stay "" and nothing is checked.
     */
    private List<? extends Step> generateNoStageModeDeploysSteps(final WlsArtifactMapping m, final Set<CopyStep> copySteps) {
        List<Step> steps = Lists.newArrayList();

        Map<String, String> propertyMap = KeyValuePair.toMap(m.getKeyValuePairs());
        PlaceholderFormat placeholderFormat = m.getPlaceholderFormat();
        final WlsTarget target = m.getTarget();
        String remoteDestination = "";
        String remoteDeploymentPlanDestination = "";

        for (Host remoteHost : findHosts(target)) {
            String separator = remoteHost.getFileSeparator();

            // The check sits inside the loop, so a blank staging directory goes unnoticed when no
            // host is found.
            if(StringUtils.isBlank(m.getStagingDirectory())){
                throw new IllegalArgumentException("With noStage Mode, a staging directory must be filled.");
            }
            // Example: staging "/stage", separator "/", source named "app" whose ARCHIVE_EXTENSION
            // is "jar" gives "/stage/app.jar".
            remoteDestination = m.getStagingDirectory() + separator + m.getSource().getName() + getExtension(m.getSource());

            CopyStep  copyStepArtifact = new CopyStep(Host.getLocalHost(), m.getSource().getLocation(), remoteHost, remoteDestination, propertyMap, placeholderFormat);
            copyStepArtifact.setCreateToplevelDirectory(true);
            copySteps.add(copyStepArtifact);

            // The plan file is named after the source plus ".xml", for example "/plans/app.xml".
            if(m.getDeploymentPlan() != null) {
                if(StringUtils.isBlank(m.getDeploymentPlanStagingDirectory())){
                    throw new IllegalArgumentException("With a deployment plan, a deployment plan staging directory must be filled.");
                }
                remoteDeploymentPlanDestination = m.getDeploymentPlanStagingDirectory() + separator + m.getSource().getName() + ".xml";
                CopyStep  copyStepPlan = new CopyStep(Host.getLocalHost(), m.getDeploymentPlan().getLocation(), remoteHost, remoteDeploymentPlanDestination, propertyMap, placeholderFormat);
                copyStepPlan.setCreateToplevelDirectory(true);
                copySteps.add(copyStepPlan);
            }
        }

        // On version 8 the deployment plan is copied to the hosts but never passed to the deploy
        // step.
        if (target.isRunningVersion8()) {
            steps.add(new Wls8DeployNoStageArtifactStep(target, m.getSource(), remoteDestination));
        } else {
            WlsDeployNoStageArtifactStep step = new WlsDeployNoStageArtifactStep(target, m.getSource(), remoteDestination);
            if(m.getDeploymentPlan() != null) {
                step.setRemoteDeploymentPlanPath(remoteDeploymentPlanDestination);
            }
            steps.add(step);
        }
        return steps;

    }

    /**
     * Staged deploys copy nothing here. The step receives the property map and placeholder format,
     * and on versions other than 8 it may also receive a plan path on the domain's active host.
     */
    private List<? extends Step> generateStageModeDeploysSteps(final WlsArtifactMapping m) {
        List<Step> steps = Lists.newArrayList();

        Map<String, String> propertyMap = KeyValuePair.toMap(m.getKeyValuePairs());
        PlaceholderFormat placeholderFormat = m.getPlaceholderFormat();
        final WlsTarget target = m.getTarget();
        if (target.isRunningVersion8()) {
            steps.add(new Wls8DeployArtifactStep(target, m.getSource(), propertyMap, placeholderFormat));
        } else {
            WlsDeployArtifactStep step = new WlsDeployArtifactStep(target, m.getSource(), propertyMap, placeholderFormat);
            if(m.getDeploymentPlan() != null) {
                Host activeHost = target.getDomain().getActiveHost();
                // The path is built before the blank check, so a blank directory still throws,
                // before setDeploymentPlan is reached.
                String  remoteDeploymentPlanDestination = m.getDeploymentPlanStagingDirectory() + activeHost.getFileSeparator() +  m.getSource().getName() + ".xml";
                if(StringUtils.isBlank(m.getDeploymentPlanStagingDirectory())){
                    throw new IllegalArgumentException("With a deployment plan, a deployment plan staging directory must be filled.");
                }
                step.setDeploymentPlan(m.getDeploymentPlan(), remoteDeploymentPlanDestination);
            }
            steps.add(step);
        }
        return steps;
    }

    /**
     * Reads the public field ARCHIVE_EXTENSION of the artifact's runtime class by reflection and
     * prefixes it with a dot. A missing field, an access failure or a null value is rethrown as a
     * RuntimeException naming the artifact.
     */
    private String getExtension(NamedDeployableArtifact artifact) {
        try {
            Field field = artifact.getClass().getField("ARCHIVE_EXTENSION");
            return "." + field.get(artifact).toString();
        } catch (Exception e) {
            throw new RuntimeException("Unexpected artifact " + artifact, e);
        }

    }


    /**
     * A server yields its own host and a cluster yields the hosts of its servers, so servers
     * sharing a host produce one set entry. Any other target yields an empty set.
     */
    private Set<Host> findHosts(WlsTarget target) {
        Set<Host> hosts = new HashSet<Host>();
        if (target instanceof WlsServer) {
            WlsServer server = WlsServer.class.cast(target);
            hosts.add(server.getHost());
        }
        if (target instanceof WlsCluster) {
            WlsCluster cluster = WlsCluster.class.cast(target);
            for (WlsServer server : cluster.getServers()) {
                hosts.add(server.getHost());
            }
        }
        return hosts;
    }

    /**
     * For a server, no-stage applies if either the server or the mapping says NoStage. Clusters
     * and other targets use only the mapping's setting.
     */
    private boolean isNoStageMode(WlsArtifactMapping artefactMapping) {
        WlsTarget target = artefactMapping.getTarget();
        if (target instanceof WlsCluster) {
            return artefactMapping.getStageMode().equals(WlsStageMode.NoStage);
        } else if (target instanceof WlsServer) {
            WlsServer server = WlsServer.class.cast(target);
            return server.getStageMode().equals(WlsStageMode.NoStage) || artefactMapping.getStageMode().equals(WlsStageMode.NoStage);
        } else {
            return artefactMapping.getStageMode().equals(WlsStageMode.NoStage);
        }
    }

    /**
     * Concatenates the per-mapping undeploy steps in mapping order.
     */
    public List<? extends Step> generateUndeploysSteps(List<? extends WlsArtifactMapping> mappings) {
        List<Step> steps = Lists.newArrayList();
        for (WlsArtifactMapping mapping : mappings) {
            steps.addAll(generateUndeploysSteps(mapping));
        }
        return steps;
    }

    public List<? extends Step> generateStartSteps(List<? extends WlsArtifactMapping> mappings) {
        List<Step> steps = Lists.newArrayList();
        for (WlsArtifactMapping mapping : mappings) {
            steps.addAll(generateStartSteps(mapping));
        }
        return steps;
    }

    /**
     * CLASSIC on versions other than 8 stops the application before undeploying it. STOP_START
     * undeploys without a stop step. Strategies not listed produce no steps.
     */
    private List<? extends Step> generateUndeploysSteps(WlsArtifactMapping mapping) {
        List<Step> steps = Lists.newArrayList();


        WlsTarget target = mapping.getTarget();
        NamedDeployableArtifact artifact = mapping.getSource();

        switch (mapping.getDeploymentStrategy()) {
            case CLASSIC:
                if (target.isRunningVersion8()) {
                    steps.add(new Wls8UndeployArtifactStep(target, artifact));
                } else {
                    steps.add(new StopApplicationStep(target, artifact));
                    steps.add(new WlsUndeployArtifactStep(target, artifact));
                }
                break;
            case STOP_START:
                if (target.isRunningVersion8()) {
                    steps.add(new Wls8UndeployArtifactStep(target, artifact));
                } else {
                    steps.add(new WlsUndeployArtifactStep(target, artifact));
                }
                break;
            case SIDE_BY_SIDE:
                // SIDE_BY_SIDE aborts the whole step generation instead of being skipped.
                throw new RuntimeException("the side by side strategy is not supported yet ");
            default:
                break;
        }

        return steps;
    }

    /**
     * Only CLASSIC mappings whose target reports isRunningVersionGreaterThan9 get a start step.
     * STOP_START falls to the default case and gets none.
     */
    private List<? extends Step> generateStartSteps(WlsArtifactMapping mapping) {
        List<Step> steps = Lists.newArrayList();


        WlsTarget target = mapping.getTarget();

        switch (mapping.getDeploymentStrategy()) {
            case CLASSIC:
                if (target.isRunningVersionGreaterThan9()) {
                    steps.add(new StartApplicationStep(target, mapping.getSource()));
                }
                break;
            case SIDE_BY_SIDE:
                throw new RuntimeException("the side by side strategy is not supported yet ");
            default:
                break;
        }

        return steps;
    }
}
