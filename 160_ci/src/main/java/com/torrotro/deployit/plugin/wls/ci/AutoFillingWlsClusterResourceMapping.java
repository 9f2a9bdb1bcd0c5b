package com.torrotro.deployit.plugin.wls.ci;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.plugin.dictionary.ArtifactAutoFiller;

import org.apache.commons.lang.StringUtils;

/**
 * Cluster resource mapping whose source property overrides are filled in from the deployment,
 * based on the type of the mapped resource.
 */
@ConfigurationItem
public class AutoFillingWlsClusterResourceMapping extends WlsClusterResourceMapping {

    /**
     * Overrides are filled in before super.postInit runs, so the parent step sees the completed
     * values.
     */
    @Override
    public void postInit(Deployment deployment) {
        String sourceType = findSourceType();
        new ArtifactAutoFiller(deployment, sourceType).process(getSourcePropertyOverrides());

        super.postInit(deployment);
    }

    // Simple class name of the source without its "Wls" prefix, in lower case.
    private String findSourceType() {
        Class<? extends WlsClusterResource> sourceClass = (Class<? extends WlsClusterResource>) getSource().getClass();
        String name = sourceClass.getName();
        String[] split = StringUtils.split(name, ".");
        String lastPart = split[split.length - 1];
        // The first three characters are dropped without checking them, so a source class
        // WlsJmsQueue gives jmsqueue.
        String substring = lastPart.substring("Wls".length()).toLowerCase();
        return substring;
    }
}
