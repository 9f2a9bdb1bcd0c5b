/*
 * Maps shared libraries onto a WebLogic target type T through WlsArtifactMapper. From the
 * inherited added and deleted mapping lists, it removes every mapping whose target reports
 * isRunningVersion8, so those targets get no shared library steps.
 */
package com.torrotro.deployit.plugin.wls.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.plugin.wls.ci.WlsArtifactMapping;
import com.torrotro.deployit.plugin.wls.ci.WlsSharedLibrary;
import com.torrotro.deployit.plugin.wls.ci.WlsSharedLibraryMapping;
import com.torrotro.deployit.plugin.wls.ci.WlsTarget;

import java.util.Iterator;
import java.util.List;

public class WlsSharedLibraryToWlsTargetMapper<T extends WlsTarget> extends WlsArtifactMapper<WlsSharedLibrary, WlsSharedLibraryMapping, T> {

    public WlsSharedLibraryToWlsTargetMapper(Change<Deployment> change) {
        super(change);

        // Filtering runs right after super, so anything using the lists after construction sees
        // the pruned versions. Both lists must support removal.
        filterWls8Domain(addedMappings);
        filterWls8Domain(deletedMappings);
    }

    // Drops mappings whose target runs WebLogic 8
    private void filterWls8Domain(List<? extends WlsArtifactMapping> mappings) {
        Iterator<? extends WlsArtifactMapping> iterator = mappings.iterator();
        while (iterator.hasNext()) {
            WlsArtifactMapping m = iterator.next();
            if (m.getTarget().isRunningVersion8()) {
                // Removing through the iterator avoids the ConcurrentModificationException that
                // removing from the list inside the loop would cause.
                iterator.remove();
            }
        }
    }

}
