/*
 * Removes a subdeployment from a JMS module by running the destroy-subdeployment script.
 * JmsMapperUtils derives the subdeployment name from the module name and the set of JMS servers.
 */
package com.torrotro.deployit.plugin.wls.step;

import com.google.common.collect.Sets;
import com.torrotro.deployit.plugin.wls.ci.WlsDomain;
import com.torrotro.deployit.plugin.wls.ci.WlsJmsServer;
import com.torrotro.deployit.plugin.wls.mapper.JmsMapperUtils;

import java.util.Set;

public class DestroyWlsSubdeploymentStep extends SimpleWlstExecutingStep {

    private static final String SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/wls/step/destroy-subdeployment.py";

    public DestroyWlsSubdeploymentStep(WlsDomain domain, String jmsModuleName,
            WlsJmsServer jmsServer) {
        // Wraps the one server in a single-element set and delegates to the set constructor.
        this(domain, jmsModuleName, Sets.newHashSet(jmsServer));
    }

    public DestroyWlsSubdeploymentStep(WlsDomain domain, String jmsModuleName,
            Set<WlsJmsServer> jmsServers) {
        // Unlike the create step, only the subdeployment name and the module name are passed; the
        // server names serve just to derive that name.
        super("Destroy Subdeployment " + JmsMapperUtils.getSubdeploymentName(jmsModuleName, jmsServers) + " in module " + jmsModuleName
                + " targeted at JMS servers " + jmsServers + " on domain " + domain, domain, SCRIPT_RESOURCE_PATH,
                asArguments(JmsMapperUtils.getSubdeploymentName(jmsModuleName, jmsServers), jmsModuleName));
    }
}
