/*
 * Builds undeploy, deploy and start steps for EJB JAR mappings onto a WebLogic cluster. Each
 * method gathers mappings from the change and hands them to a new WlsArtifactDeployer, then
 * appends the resulting steps to the caller's list. Undeploy uses the deleted mappings plus the
 * modified ones converted with FIRST_MAPPING. Deploy and start use the modified ones converted
 * with SECOND_MAPPING, followed by the added ones.
 */
package com.torrotro.deployit.plugin.wls.mapper;

import com.google.common.collect.Lists;
import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.artifact.EjbJar;
import com.torrotro.deployit.mapper.Mapper;
import com.torrotro.deployit.plugin.wls.ci.WlsArtifactMapping;
import com.torrotro.deployit.plugin.wls.ci.WlsCluster;
import com.torrotro.deployit.plugin.wls.ci.WlsEjbJarMapping;

import java.util.List;

public class EjbJarToWlsClusterMapper extends Mapper<EjbJar, WlsEjbJarMapping, WlsCluster> {

    public EjbJarToWlsClusterMapper(Change<Deployment> change) {
        super(change);
    }

    @Override
    public void generateUndeploySteps(List<Step> steps) {
        // Deleted mappings come first, so their undeploy steps precede those for modified
        // mappings.
        List<WlsEjbJarMapping> mappings = Lists.newArrayList(getDeletedMappings());
        // Lists.transform returns a lazy view, and addAll copies the converted elements into the
        // list.
        mappings.addAll(Lists.transform(getModifiedMappings(), FIRST_MAPPING));
        steps.addAll(new WlsArtifactDeployer().generateUndeploysSteps(mappings));
    }

    @Override
    public void generateDeploySteps(List<Step> steps) {
        List<WlsArtifactMapping> mappings = Lists.newArrayList();
        mappings.addAll(Lists.transform(getModifiedMappings(), SECOND_MAPPING));
        mappings.addAll(getAddedMappings());
        // The deployer may reorder these mappings, putting staged deploys before copies and
        // no-stage deploys, so the list order here is not the step order.
        steps.addAll(new WlsArtifactDeployer().generateDeploySteps(mappings));
    }

    @Override
    public void generateStartSteps(List<Step> steps) {
        List<WlsEjbJarMapping> mappings = Lists.newArrayList();
        mappings.addAll(Lists.transform(getModifiedMappings(), SECOND_MAPPING));
        mappings.addAll(getAddedMappings());
        steps.addAll(new WlsArtifactDeployer().generateStartSteps(mappings));
    }
}
