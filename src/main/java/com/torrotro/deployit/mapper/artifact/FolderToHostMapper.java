package com.torrotro.deployit.mapper.artifact;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.ci.Hosted;
import com.torrotro.deployit.ci.artifact.Folder;
import com.torrotro.deployit.ci.artifact.mapping.FolderMapping;
import com.torrotro.deployit.ci.mapping.KeyValuePair;
import com.torrotro.deployit.mapper.StepGeneratingMapper;
import com.torrotro.deployit.steps.CopyStep;
import com.torrotro.deployit.steps.DeleteStep;

import java.io.File;
import java.io.Serializable;
import java.util.List;

/**
 * Copies a mapped folder from the server into the mapping's target directory on the target's host,
 * resolving its placeholders; undeploying deletes the folder's files from that directory.
 * The target is a host or something running on one.
 */
public abstract class FolderToHostMapper<F extends Folder, M extends FolderMapping<F, T>, T extends Serializable> extends StepGeneratingMapper<F, M, T> {

	protected FolderToHostMapper(Change<Deployment> change) {
		super(change);
	}

	@Override
	protected void generateAdditionStepsForAddedMapping(F source, M mapping, T target, List<Step> steps) {
		CopyStep step = new CopyStep(Host.getLocalHost(), source.getLocation(), hostOf(target), mapping.getTargetDirectory(),
				KeyValuePair.toMap(mapping.getKeyValuePairs()), mapping.getPlaceholderFormat());
		step.setCreateToplevelDirectory(true);
		steps.add(step);
	}

	@Override
	protected void generateDeletionStepsForDeletedMapping(F source, M mapping, T target, List<Step> steps) {
		for (File each : source.getFiles())
			steps.add(new DeleteStep(hostOf(target), new File(mapping.getTargetDirectory(), each.getName()).getPath()));
	}

	private static Host hostOf(Serializable target) {
		return target instanceof Host ? (Host) target : ((Hosted) target).getHost();
	}
}
