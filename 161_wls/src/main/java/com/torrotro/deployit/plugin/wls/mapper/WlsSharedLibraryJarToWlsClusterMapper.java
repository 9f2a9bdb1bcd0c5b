/*
 * Turns the shared-library JAR mappings in a deployment change whose targets are WebLogic clusters
 * into undeploy, deploy and start steps. Each step method gathers mappings from the inherited
 * change: deleted plus modified for undeploy, and modified plus added for deploy and start. It
 * keeps only targets that pass the version check and appends the steps of a new
 * WlsArtifactDeployer to the caller's list.
 */
package com.torrotro.deployit.plugin.wls.mapper;

import com.google.common.collect.Lists;
import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.mapper.Mapper;
import com.torrotro.deployit.plugin.wls.ci.WlsArtifactMapping;
import com.torrotro.deployit.plugin.wls.ci.WlsCluster;
import com.torrotro.deployit.plugin.wls.ci.WlsSharedLibraryJar;
import com.torrotro.deployit.plugin.wls.ci.WlsSharedLibraryJarMapping;

import java.util.List;

import static com.google.common.collect.Lists.newArrayList;

public class WlsSharedLibraryJarToWlsClusterMapper extends Mapper<WlsSharedLibraryJar, WlsSharedLibraryJarMapping, WlsCluster> {
    public WlsSharedLibraryJarToWlsClusterMapper(Change<Deployment> change) {
        super(change);
    }

    @Override
    public void generateUndeploySteps(List<Step> stepList) {
        // newArrayList copies the deleted mappings into a fresh mutable list, so the addAll below
        // never alters what getDeletedMappings returned.
        List<WlsSharedLibraryJarMapping> mappings = newArrayList(getDeletedMappings());
        mappings.addAll(Lists.transform(getModifiedMappings(), FIRST_MAPPING));
        stepList.addAll(new WlsArtifactDeployer().generateUndeploysSteps(filterWls8Domain(mappings)));
    }

    @Override
    public void generateDeploySteps(List<Step> stepList) {
        List<WlsArtifactMapping> mappings = newArrayList();
        // Modified mappings enter first through SECOND_MAPPING and added ones follow, so the
        // filtered list keeps that order.
        mappings.addAll(Lists.transform(getModifiedMappings(), SECOND_MAPPING));
        mappings.addAll(getAddedMappings());
        stepList.addAll(new WlsArtifactDeployer().generateDeploySteps(filterWls8Domain(mappings)));
    }

    @Override
    public void generateStartSteps(List<Step> stepList) {
        List<WlsSharedLibraryJarMapping> mappings = newArrayList();
        mappings.addAll(Lists.transform(getModifiedMappings(), SECOND_MAPPING));
        mappings.addAll(getAddedMappings());
        stepList.addAll(new WlsArtifactDeployer().generateStartSteps(filterWls8Domain(mappings)));
    }

    // Keep only mappings whose target runs a WebLogic version above 9, dropping WLS 8 domains
    private List<WlsArtifactMapping> filterWls8Domain(List<? extends WlsArtifactMapping> mappings) {
        // A new list is built and the input is left untouched; order is kept, and an empty input
        // or one with no qualifying target gives an empty list, so the deployer receives nothing.
        List<WlsArtifactMapping> filtered = newArrayList();
        for (WlsArtifactMapping m : mappings) {
            if (m.getTarget().isRunningVersionGreaterThan9()) {
                filtered.add(m);
            }
        }
        return filtered;
    }
}
