/*
 * Extends the context-files mapping so that, after its normal post-initialization, its key-value
 * pairs are handed to an AutoFiller built from the same deployment.
 */
package com.torrotro.deployit.plugin.tomcat.ci;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.mapping.KeyValuePair;
import com.torrotro.deployit.plugin.dictionary.AutoFiller;

import java.util.List;

@ConfigurationItem
public class AutoFillingContextFilesMapping extends ContextFilesMapping {
    @Override
    public void postInit(final Deployment deployment) {
        // Parent setup runs first, so the pairs are read only after it finishes.
        super.postInit(deployment);
        List<KeyValuePair> keyValuePairs = getKeyValuePairs();
        new AutoFiller(deployment).process(keyValuePairs);
    }
}
