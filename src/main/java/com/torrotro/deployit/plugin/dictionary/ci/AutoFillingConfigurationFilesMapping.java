/*
 * Configuration-files mapping that, after initialization, fills its blank key/value pairs through
 * AutoFiller. It then moves any pair keyed TARGET_DIRECTORY into the mapping's target directory
 * and removes it from the list.
 */
package com.torrotro.deployit.plugin.dictionary.ci;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.artifact.mapping.ConfigurationFilesMapping;
import com.torrotro.deployit.ci.mapping.KeyValuePair;
import com.torrotro.deployit.plugin.dictionary.AutoFiller;

import java.util.Iterator;
import java.util.List;

@ConfigurationItem
public class AutoFillingConfigurationFilesMapping extends ConfigurationFilesMapping {

    public void postInit(Deployment deployment) {
        List<KeyValuePair> keyValuePairs = getKeyValuePairs();
        new AutoFiller(deployment).process(keyValuePairs);

        // Removing through the iterator lets the list shrink during the loop without a
        // ConcurrentModificationException.
        Iterator<KeyValuePair> pairIterator = getKeyValuePairs().iterator();
        while (pairIterator.hasNext()) {
            KeyValuePair pair = pairIterator.next();
            // The comparison is case-sensitive, and a pair with a null key would throw here.
            if (pair.getKey().equals("TARGET_DIRECTORY")) {
                setTargetDirectory(pair.getValue());
                pairIterator.remove();
            }
        }
    }
}
