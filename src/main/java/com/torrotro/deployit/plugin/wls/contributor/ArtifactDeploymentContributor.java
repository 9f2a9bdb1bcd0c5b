/*
 * Keeps per-plan state in planning-context attributes. A set of keys ensures each upload or delete
 * for a given host and path is added only once. A second attribute holds the largest retire
 * interval requested so far. The addWaitStep contributor reads that interval and adds one wait
 * step when it is positive, so only setWaitStepInterval calls made before it runs count.
 */
package com.torrotro.deployit.plugin.wls.contributor;

import com.torrotro.deployit.plugin.api.deployment.planning.Contributor;
import com.torrotro.deployit.plugin.api.deployment.planning.DeploymentPlanningContext;
import com.torrotro.deployit.plugin.api.deployment.specification.Deltas;
import com.torrotro.deployit.plugin.generic.step.WaitStep;
import com.torrotro.deployit.plugin.wls.step.DeleteArtifactStep;
import com.torrotro.deployit.plugin.wls.step.UploadArtifactStep;
import java.util.HashSet;
import java.util.Set;

/**
 * The artifact steps of nostage deployments, once per host and file of the plan, and the wait for the retiring
 * versions of side-by-side redeployments, as long as the longest retire timeout, before they are stopped.
 */
public class ArtifactDeploymentContributor {
    private static final String ARTIFACT_STEPS = "wlsArtifactSteps";
    private static final String WAIT_INTERVAL = "wlsRetireWaitInterval";

    public static void addUploadArtifactStep(DeploymentPlanningContext ctx, UploadArtifactStep step) {
        // The key is "upload <host id> <remote path>", so a repeat upload of the same file to the
        // same host is dropped. The "upload" and "delete" prefixes keep the two kinds of step
        // apart.
        if (once(ctx, "upload " + step.getHost().getId() + " " + step.getRemotePath())) {
            ctx.addStep(step);
        }
    }

    public static void addDeleteArtifactStep(DeploymentPlanningContext ctx, DeleteArtifactStep step) {
        if (once(ctx, "delete " + step.getHost().getId() + " " + step.getRemotePath())) {
            ctx.addStep(step);
        }
    }

    public static void setWaitStepInterval(DeploymentPlanningContext ctx, int seconds) {
        Integer current = (Integer) ctx.getAttribute(WAIT_INTERVAL);
        // Keeps the maximum: calls with 30, 60 and 45 leave 60.
        if (current == null || seconds > current) {
            ctx.setAttribute(WAIT_INTERVAL, seconds);
        }
    }

    @Contributor
    public static void addWaitStep(Deltas deltas, DeploymentPlanningContext ctx) {
        Integer seconds = (Integer) ctx.getAttribute(WAIT_INTERVAL);
        // An unset or zero interval adds no wait step.
        if (seconds != null && seconds > 0) {
            ctx.addStep(new WaitStep(94, seconds, "the previous versions", "retire"));
        }
    }

    @SuppressWarnings("unchecked")
    private static boolean once(DeploymentPlanningContext ctx, String key) {
        // The set is created on first use and stored, so later calls in the same plan share it;
        // Set.add returns false for a key already present.
        Set<String> keys = (Set<String>) ctx.getAttribute(ARTIFACT_STEPS);
        if (keys == null) {
            ctx.setAttribute(ARTIFACT_STEPS, keys = new HashSet<>());
        }
        return keys.add(key);
    }
}
