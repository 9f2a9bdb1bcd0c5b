/*
 * Fills this EAR mapping's key-value pairs from the deployment when the mapping is initialised,
 * handing them to an artifact auto-filler keyed by type "ear".
 */
package com.torrotro.deployit.plugin.wls.ci;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.mapping.KeyValuePair;
import com.torrotro.deployit.plugin.dictionary.ArtifactAutoFiller;

import java.util.List;

@ConfigurationItem
public class AutoFillingWlsEarMapping extends WlsEarMapping {

    public void postInit(Deployment deployment) {
        List<KeyValuePair> keyValuePairs = getKeyValuePairs();
        // The type is the fixed string "ear", not one derived from a class name as the resource
        // mappings do.
        new ArtifactAutoFiller(deployment, "ear").process(keyValuePairs);
    }
}
