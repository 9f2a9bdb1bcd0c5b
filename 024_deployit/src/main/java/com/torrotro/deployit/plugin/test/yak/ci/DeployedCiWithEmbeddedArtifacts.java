/*
 * The deployed form of the embedded-artifact deployable on a yak server. On create it plans a
 * checkpointed step that copies each embedded artifact's file to the local path in its tempFile.
 * On destroy it plans a checkpointed step that deletes those same local paths. Both steps are
 * anonymous inner classes that read artifactSet when they run, not when they are planned.
 */
package com.torrotro.deployit.plugin.test.yak.ci;

import com.torrotro.deployit.plugin.api.deployment.planning.Create;
import com.torrotro.deployit.plugin.api.deployment.planning.DeploymentPlanningContext;
import com.torrotro.deployit.plugin.api.deployment.planning.Destroy;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployed;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.local.LocalFile;

import java.io.File;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeployedCiWithEmbeddedArtifacts extends BaseDeployed<CiWithEmbeddedArtifacts, YakServer> {

	@Property(required = false, asContainment = true)
	public Set<DeployedEmbeddedFileArtifact> artifactSet;

	@Property(required = false)
	public DeployedCiWithEmbeddedArtifacts child;

	@Create
	public void createEmbeddeds(DeploymentPlanningContext ctx, Delta d) {
		logger.info("Running @Create for {}", getId());
		// The step is checkpointed against the delta d. It has order 1 and an empty description.
		ctx.addStepWithCheckpoint(new Step() {
			@Override
			public int getOrder() {
				return 1;
			}

			@Override
			public String getDescription() {
				return "";
			}

			@Override
			public StepExitCode execute(final ExecutionContext ctx) throws Exception {
				// artifactSet is read from the enclosing instance when execute runs. Each
				// artifact's file is copied to a local file named by that artifact's tempFile.
				for (DeployedEmbeddedFileArtifact embeddedFileArtifact : artifactSet) {
					OverthereFile file = embeddedFileArtifact.getFile();
					logger.info("Copying to file {}", embeddedFileArtifact.tempFile);
					file.copyTo(LocalFile.valueOf(new File(embeddedFileArtifact.tempFile)));
				}
				return StepExitCode.SUCCESS;
			}
		}, d);

	}

	@Destroy
	public void undeployFiles(DeploymentPlanningContext ctx, Delta d) {
		logger.info("Running destroy for {}", getId());
		ctx.addStepWithCheckpoint(new Step() {
			@Override
			public int getOrder() {
				return 1;
			}

			@Override
			public String getDescription() {
				return "";
			}

			@Override
			public StepExitCode execute(final ExecutionContext ctx) throws Exception {
				for (DeployedEmbeddedFileArtifact embeddedFileArtifact : artifactSet) {
					logger.info("Deleting file {}", embeddedFileArtifact.tempFile);
					// This deletes, by tempFile, the same local paths the create step copied to.
					// It never touches the artifact's own file.
					LocalFile.valueOf(new File(embeddedFileArtifact.tempFile)).delete();
				}
				return StepExitCode.SUCCESS;
			}
		}, d);
	}


	/**
	 * The logger is static, so it is set before either planning method runs, even though it is
	 * declared last.
	 */
	private static final Logger logger = LoggerFactory.getLogger(DeployedCiWithEmbeddedArtifacts.class);

}
