/*
 * Plans the copying of a deployable's file to every host of a container, and its removal on
 * teardown. Create and destroy each turn the container's hosts into one copy or delete step per
 * host, add those steps to the planning context, and put a checkpoint on the last step added.
 * Modify runs the previous deployed's destroy before this one's create. Target directory and
 * target file are resolved as FreeMarker expressions in which this object is bound as "deployed".
 * A blank target file falls back to the deployable's name.
 */
package com.torrotro.deployit.plugin.wls.deployed;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.Maps;
import com.torrotro.deployit.plugin.api.deployment.planning.Create;
import com.torrotro.deployit.plugin.api.deployment.planning.DeploymentPlanningContext;
import com.torrotro.deployit.plugin.api.deployment.planning.Destroy;
import com.torrotro.deployit.plugin.api.deployment.planning.Modify;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.udm.DeployableArtifact;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.artifact.DerivedArtifact;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployed;
import com.torrotro.deployit.plugin.api.validation.Placeholders;
import com.torrotro.deployit.plugin.generic.freemarker.ConfigurationHolder;
import com.torrotro.deployit.plugin.generic.step.ArtifactCopyStep;
import com.torrotro.deployit.plugin.generic.step.ArtifactDeleteStep;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.deployit.plugin.wls.ResourceTargetRestartPolicy;
import com.torrotro.deployit.plugin.wls.container.WlsContainer;
import com.torrotro.overthere.OverthereFile;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

@Metadata(virtual = true, description = "Base class for all deployeds meant to contain Applications")
@Placeholders
public class CopiedArtifact<D extends DeployableArtifact, C extends WlsContainer> extends BaseDeployed<D, C> implements DerivedArtifact<DeployableArtifact> {

    /**
     * Built once per instance and holds this object under the key "deployed", so expressions can
     * read this deployed's properties through that key; the singleton map cannot be modified.
     */
    private Map<String, Object> freeMarkerContext = Collections.singletonMap("deployed", (Object) this);

    /**
     * The file handed to every copy step via getFile; it stays null until setFile is called.
     */
    private OverthereFile placeholderProcessedFile;

    /**
     * Passed as the order of each copy step built in createArtifactCopyStep.
     */
    @Property(hidden = true, defaultValue = "50",
        description = "The order of the step in the step list for the create operation.")
    private int createOrder;

    /**
     * Passed as the order of each delete step built in createArtifactDeleteStep.
     */
    @Property(hidden = true, defaultValue = "40",
        description = "The order of the step in the step list for the destroy operation.")
    private int destroyOrder;

    @Property(label = "Target directory",
        description = "Path to which artifact must be copied to on the wls server.")
    private String targetDirectory;

    /**
     * Forwarded to each delete step.
     */
    @Property(defaultValue = "true",
        label = "Is target directory shared",
        description = "Is the target directory shared by others on the wls server. When true, the target directory is not deleted during a destroy operation; only the artifacts copied to it.",
        required = false)
    private boolean targetDirectoryShared;

    @Property(defaultValue = "false", label = "Create target directory",
        description = "Create the target directory on the wls server if it does not exist.", required = false)
    private boolean createTargetDirectory;
    /**
     * May contain an expression; a null or blank value makes resolveTargetFileName use the
     * deployable's name instead.
     */
    @Property(required = false, label = "Target file", description = "Name of the artifact on the wls server.")
    private String targetFile;

    @Property(required = true,
        defaultValue = "RESTART",
        label = "Target restart policy",
        description = "Indicates the policy used to stop/start the target container when resource restartTarget property is 'true'",
        category = "Restart policy")
    private ResourceTargetRestartPolicy targetRestartPolicy;
    @Property(defaultValue = "false", label = "Restart target", description = "Restart the target container", required = false, category = "Restart policy")

    private boolean restartTarget;
    @Property(category = "Placeholders",
        description = "A Map containing all the placeholders mapped to their values. Special values are &lt;ignore&gt; or &lt;empty&gt;", required = false)

    private Map<String, String> placeholders = Maps.newHashMap();

    @Create
    public void executeCreate(DeploymentPlanningContext ctx, Delta delta) {
        // Remembers the last step added so that exactly one checkpoint follows all the copies;
        // with no hosts, no steps and no checkpoint are added.
        Step last = null ;
        for (ArtifactCopyStep step : createArtifactCopyStep()) {
            ctx.addStep(step);
            last = step;
        }
        if (last != null) {
            ctx.addCheckpoint(last, delta, Operation.CREATE);
        }
    }

    protected Collection<ArtifactCopyStep> createArtifactCopyStep() {
        final WlsContainer container = getContainer();

        // Collections2.transform returns a lazy view, so the function runs again on each iteration
        // and builds fresh steps from the property values current at that time.
        return Collections2.transform(container.getHosts(),
            new Function<Host, ArtifactCopyStep>() {
                @Override
                public ArtifactCopyStep apply(Host input) {
                    // Every host gets the same source file and resolved target directory; for
                    // example, hosts h1 and h2 yield two steps that copy one file to the same path
                    // on each host.
                    ArtifactCopyStep step = new ArtifactCopyStep(getCreateOrder(), getFile(), input, getTargetDirectory());
                    step.setCreateTargetPath(isCreateTargetDirectory());
                    step.setTargetFileName(resolveTargetFileName());
                    step.setSourceFileDescription(getDeployable().getName());
                    step.setDescription(getDescription("Copy"));
                    return step;
                }
            });
    }

    @Destroy
    public void executeDestroy(DeploymentPlanningContext ctx, Delta delta) {
        // Same pattern as create: one checkpoint after the last delete step, none when the
        // container has no hosts.
        Step last = null;
        for (ArtifactDeleteStep step : createArtifactDeleteStep()) {
            ctx.addStep(step);
            last = step;
        }
        if (last != null) {
            ctx.addCheckpoint(last, delta, Operation.DESTROY);
        }
    }

    protected Collection<ArtifactDeleteStep> createArtifactDeleteStep() {
        final WlsContainer container = getContainer();
        return Collections2.transform(container.getHosts(),
            new Function<Host, ArtifactDeleteStep>() {

                @Override
                public ArtifactDeleteStep apply(Host input) {
                    // Unlike the copy step, the delete step is given the deployable rather than
                    // the processed file, along with the target directory to remove from.
                    ArtifactDeleteStep step = new ArtifactDeleteStep(getDestroyOrder(), input, getDeployable(), getTargetDirectory());
                    step.setTargetDirectoryShared(isTargetDirectoryShared());
                    step.setTargetFile(resolveTargetFileName());
                    step.setDescription(getDescription("Delete"));
                    return step;
                }
            });
    }

    @Modify
    public void executeModify(DeploymentPlanningContext ctx, Delta delta) {
        // The cast requires the previous deployed to be a CopiedArtifact. The old target's delete
        // steps are planned before the new copy steps, and both checkpoints use the same delta.
        CopiedArtifact<?, ?> old = (CopiedArtifact<?, ?>) delta.getPrevious();
        old.executeDestroy(ctx, delta);
        executeCreate(ctx, delta);
    }

    public String getTargetDirectory() {
        // Resolved on every call rather than cached, so a change to another property is reflected
        // the next time this is read.
        return resolveExpression(targetDirectory);
    }

    public String getTargetFile() {
        return resolveExpression(targetFile);
    }

    public void setTargetFile(String targetFile) {
        this.targetFile = targetFile;
    }

    public boolean isCreateTargetDirectory() {
        return createTargetDirectory;
    }

    public void setCreateTargetDirectory(boolean createTargetDirectory) {
        this.createTargetDirectory = createTargetDirectory;
    }

    public boolean isTargetDirectoryShared() {
        return targetDirectoryShared;
    }

    public void setTargetDirectoryShared(boolean targetDirectoryShared) {
        this.targetDirectoryShared = targetDirectoryShared;
    }

    /**
     * Evaluates the expression against this deployed's context map.
     */
    public String resolveExpression(String expression) {
        return ConfigurationHolder.resolveExpression(expression, getDeployedAsFreeMarkerContext());
    }

    public Map<String, Object> getDeployedAsFreeMarkerContext() {
        return freeMarkerContext;
    }

    protected String resolveTargetFileName() {
        // For example, a target file of "  " trims to empty, so the deployable's name is used;
        // "app.war" is returned as resolved. getTargetFile is evaluated twice when the value is
        // not blank.
        return Strings.nullToEmpty(getTargetFile()).trim().isEmpty()? getDeployable().getName(): getTargetFile();
    }

    public int getCreateOrder() {
        return createOrder;
    }

    public void setCreateOrder(int createOrder) {
        this.createOrder = createOrder;
    }

    public int getDestroyOrder() {
        return destroyOrder;
    }

    public void setDestroyOrder(int destroyOrder) {
        this.destroyOrder = destroyOrder;
    }

    public OverthereFile getFile() {
        return placeholderProcessedFile;
    }

    public void setFile(OverthereFile file) {
        this.placeholderProcessedFile = file;
    }

    @Override
    public DeployableArtifact getSourceArtifact() {
        return getDeployable();
    }

    public Map<String, String> getPlaceholders() {
        return placeholders;
    }

    public void setPlaceholders(Map<String, String> placeholders) {
        this.placeholders = placeholders;
    }

    public String getDescription(String verb) {
        // For example, verb "Copy", deployable "app" and container "srv" give "Copy app on srv".
        return String.format("%s %s on %s", verb, getDeployable().getName(), getContainer().getName());
    }

}
