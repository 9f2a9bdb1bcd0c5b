/*
 * Turns the shared-library JAR mappings in a deployment change whose targets are single WebLogic
 * servers into undeploy, deploy and start steps. Undeploy uses deleted plus modified mappings, and
 * deploy and start use modified plus added ones. Unlike the cluster mapper, it applies no version
 * filter, so every gathered mapping reaches a new WlsArtifactDeployer.
 */
package com.torrotro.deployit.plugin.wls.mapper;

import com.google.common.collect.Lists;
import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.mapper.Mapper;
import com.torrotro.deployit.plugin.wls.ci.WlsArtifactMapping;
import com.torrotro.deployit.plugin.wls.ci.WlsServer;
import com.torrotro.deployit.plugin.wls.ci.WlsSharedLibraryJar;
import com.torrotro.deployit.plugin.wls.ci.WlsSharedLibraryJarMapping;

import java.util.List;

import static com.google.common.collect.Lists.newArrayList;

public class WlsSharedLibraryJarToWlsServerMapper extends Mapper<WlsSharedLibraryJar, WlsSharedLibraryJarMapping, WlsServer> {
    public WlsSharedLibraryJarToWlsServerMapper(Change<Deployment> change) {
        super(change);
    }

    @Override
    public void generateUndeploySteps(List<Step> stepList) {
        // The copy gives a mutable list, so adding the FIRST_MAPPING views of modified mappings
        // leaves the deleted-mapping source unchanged.
        List<WlsSharedLibraryJarMapping> mappings = newArrayList(getDeletedMappings());
        mappings.addAll(Lists.transform(getModifiedMappings(), FIRST_MAPPING));
        stepList.addAll(new WlsArtifactDeployer().generateUndeploysSteps(mappings));
    }

    @Override
    public void generateDeploySteps(List<Step> stepList) {
        List<WlsArtifactMapping> mappings = newArrayList();
        mappings.addAll(Lists.transform(getModifiedMappings(), SECOND_MAPPING));
        mappings.addAll(getAddedMappings());
        // The deployer's steps are appended after whatever stepList already holds, and modified
        // mappings come before added ones.
        stepList.addAll(new WlsArtifactDeployer().generateDeploySteps(mappings));
    }

    @Override
    public void generateStartSteps(List<Step> stepList) {
        List<WlsSharedLibraryJarMapping> mappings = newArrayList();
        mappings.addAll(Lists.transform(getModifiedMappings(), SECOND_MAPPING));
        mappings.addAll(getAddedMappings());
        stepList.addAll(new WlsArtifactDeployer().generateStartSteps(mappings));
    }
}
