/*
 * Extends the Tomcat configuration-files mapping so that, once its normal post-initialization is
 * done, its key-value pairs go to an AutoFiller built from the deployment.
 */
package com.torrotro.deployit.plugin.tomcat.ci;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.mapping.KeyValuePair;
import com.torrotro.deployit.plugin.dictionary.AutoFiller;

import java.util.List;

@ConfigurationItem
public class AutoFillingTomcatConfigurationFilesMapping extends TomcatConfigurationFilesMapping {
    @Override
    public void postInit(final Deployment deployment) {
        // Parent setup runs first, so the pairs are read only after it finishes.
        super.postInit(deployment);
        List<KeyValuePair> keyValuePairs = getKeyValuePairs();
        new AutoFiller(deployment).process(keyValuePairs);
    }
}
