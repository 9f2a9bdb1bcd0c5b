/*
 * Removes a whole JMS module from a domain by running the destroy-jms-module script.
 */
package com.torrotro.deployit.plugin.wls.step;

import com.torrotro.deployit.plugin.wls.ci.WlsDomain;

public class DestroyWlsJmsModuleStep extends SimpleWlstExecutingStep {

    public static final String SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/wls/step/destroy-jms-module.py";

    public DestroyWlsJmsModuleStep(WlsDomain domain, String moduleName) {
        // The module is identified by name only, which is its single script argument.
        super("Destroy JMS Module " + moduleName + " on domain " + domain, domain, SCRIPT_RESOURCE_PATH,
                asArguments(moduleName));
    }
}
