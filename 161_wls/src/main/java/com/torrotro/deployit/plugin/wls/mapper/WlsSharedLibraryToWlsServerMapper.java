/*
 * Binds the shared library mapper to WebLogic servers. Filtering and step logic come from
 * WlsSharedLibraryToWlsTargetMapper.
 */
package com.torrotro.deployit.plugin.wls.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.plugin.wls.ci.WlsServer;

public class WlsSharedLibraryToWlsServerMapper extends WlsSharedLibraryToWlsTargetMapper<WlsServer> {
    public WlsSharedLibraryToWlsServerMapper(Change<Deployment> change) {
        super(change);
    }
}
