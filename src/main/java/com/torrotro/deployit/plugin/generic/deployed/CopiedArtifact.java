/*
 * Plans a deployed artifact as copy and delete steps on its host container. Create adds an
 * ArtifactCopyStep, destroy adds an ArtifactDeleteStep, and modify plans the previous deployed's
 * delete and then the new copy. Both steps use the same file name: targetFileName when set,
 * otherwise the deployable's name.
 */
package com.torrotro.deployit.plugin.generic.deployed;

import com.google.common.base.Strings;
import com.torrotro.deployit.plugin.api.deployment.planning.Create;
import com.torrotro.deployit.plugin.api.deployment.planning.DeploymentPlanningContext;
import com.torrotro.deployit.plugin.api.deployment.planning.Destroy;
import com.torrotro.deployit.plugin.api.deployment.planning.Modify;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.udm.DeployableArtifact;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployedArtifact;
import com.torrotro.deployit.plugin.generic.step.ArtifactCopyStep;
import com.torrotro.deployit.plugin.generic.step.ArtifactDeleteStep;
import com.torrotro.deployit.plugin.overthere.HostContainer;

/** An artifact (file or folder), its placeholders filled in, copied to a path on its host and deleted from there again. */
@SuppressWarnings("serial")
@Metadata(virtual = true, description = "An artifact copied to a path on its host")
public class CopiedArtifact<D extends DeployableArtifact> extends BaseDeployedArtifact<D, HostContainer> {
    @Property(description = "Path on the host the artifact is copied to")
    private String targetPath;
    @Property(required = false, description = "Name of the copied file (default: the deployable's name)")
    private String targetFileName;
    @Property(required = false, defaultValue = "true", description = "Create the target path when it does not exist")
    private boolean createTargetPath = true;
    @Property(required = false, description = "Others use the target path too: only the artifact's own files are deleted from it")
    private boolean targetPathShared;
    /**
     * Hidden from users. By default the copy step has order 60 and the delete step 40.
     */
    @Property(hidden = true, required = false, defaultValue = "60", description = "Order of the copy step")
    private int createOrder = 60;
    @Property(hidden = true, required = false, defaultValue = "40", description = "Order of the delete step")
    private int destroyOrder = 40;

    @Create
    public void executeCreate(DeploymentPlanningContext ctx, Delta delta) {
        // The constructor takes the order, the artifact's file, the container and the target path.
        // The remaining settings go in through setters before the step is added.
        ArtifactCopyStep step = new ArtifactCopyStep(createOrder, getFile(), getContainer(), targetPath);
        step.setSourceArtifact(this);
        step.setCreateTargetPath(createTargetPath);
        step.setTargetFileName(fileName());
        step.setSourceFileDescription(getDeployable().getName());
        ctx.addStep(step);
    }

    @Modify
    public void executeModify(DeploymentPlanningContext ctx, Delta delta) {
        ((CopiedArtifact<?>) delta.getPrevious()).executeDestroy(ctx, delta);
        executeCreate(ctx, delta);
    }

    @Destroy
    public void executeDestroy(DeploymentPlanningContext ctx, Delta delta) {
        ArtifactDeleteStep step = new ArtifactDeleteStep(destroyOrder, getContainer(), getDeployable(), targetPath);
        // Tells the delete step whether others use the target path too.
        step.setTargetDirectoryShared(targetPathShared);
        step.setTargetFile(fileName());
        ctx.addStep(step);
    }

    private String fileName() {
        // Null and empty are treated alike. For example, targetFileName "" with a deployable named
        // app.war gives "app.war", and targetFileName "b.war" gives "b.war".
        return Strings.isNullOrEmpty(targetFileName) ? getDeployable().getName() : targetFileName;
    }
}
