/*
 * Removes a data source from a domain by running the destroy-datasource script with the data
 * source's name as the sole argument.
 */
package com.torrotro.deployit.plugin.wls.step;

import com.google.common.collect.Lists;
import com.torrotro.deployit.hostsession.CmdLineArgument;
import com.torrotro.deployit.plugin.wls.ci.WlsDataSource;
import com.torrotro.deployit.plugin.wls.ci.WlsDomain;

public class DestroyWlsDataSourceStep extends SimpleWlstExecutingStep {

    public static final String SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/wls/step/destroy-datasource.py";

    public DestroyWlsDataSourceStep(WlsDomain domain, WlsDataSource wlsDataSource) {
        // The argument list is built directly with Lists.newArrayList rather than asArguments, and
        // it holds one CmdLineArgument.
        super("Destroy datasource " + wlsDataSource + " on domain " + domain, domain, SCRIPT_RESOURCE_PATH, Lists.newArrayList(
                CmdLineArgument.arg(wlsDataSource.getName())
                ));
    }
}
