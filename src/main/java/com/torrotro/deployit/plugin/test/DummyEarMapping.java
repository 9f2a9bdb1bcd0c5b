/*
 * An EAR mapping onto a DummyJeeServer whose postInit rejects the mapping unless its source
 * artifact has a non-null location naming an existing file.
 */
package com.torrotro.deployit.plugin.test;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.artifact.mapping.EarMapping;

import java.io.File;

@ConfigurationItem
public class DummyEarMapping extends EarMapping<DummyJeeServer> {

    public void postInit(final Deployment deployment) {
        // The null check must come first, because new File(null) would throw NullPointerException
        // instead of the intended IllegalStateException.
        if(getSource().getLocation()==null || !new File(getSource().getLocation()).exists()){
            throw new IllegalStateException("Location of mapping source "+getSource()+" is null or does not point to an existing file");
        }
    }
}
