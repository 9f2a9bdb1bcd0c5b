/*
 * Binds the shared library mapper to WebLogic clusters. Filtering and step logic come from
 * WlsSharedLibraryToWlsTargetMapper.
 */
package com.torrotro.deployit.plugin.wls.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.plugin.wls.ci.WlsCluster;

public class WlsSharedLibraryToWlsClusterMapper extends WlsSharedLibraryToWlsTargetMapper<WlsCluster> {
    public WlsSharedLibraryToWlsClusterMapper(Change<Deployment> change) {
        super(change);
    }
}
