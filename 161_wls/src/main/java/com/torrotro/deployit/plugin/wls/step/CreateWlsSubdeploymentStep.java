/*
 * Builds a WLST step that creates a subdeployment in a JMS module, targeted at one or more JMS
 * servers. JmsMapperUtils derives the subdeployment name from the module name and the server set,
 * and that name serves both in the description and as the first script argument.
 */
package com.torrotro.deployit.plugin.wls.step;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrotro.deployit.hostsession.CmdLineArgument;
import com.torrotro.deployit.plugin.wls.ci.WlsDomain;
import com.torrotro.deployit.plugin.wls.ci.WlsJmsServer;
import com.torrotro.deployit.plugin.wls.mapper.JmsMapperUtils;

import java.util.List;
import java.util.Set;

import static com.torrotro.deployit.hostsession.CmdLineArgument.arg;

public class CreateWlsSubdeploymentStep extends SimpleWlstExecutingStep {

    private static final String SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/wls/step/create-subdeployment.py";

    public CreateWlsSubdeploymentStep(WlsDomain domain, String jmsModuleName,
            WlsJmsServer jmsServer) {
        // Wraps the single server in a one-element set so both constructors share one path.
        this(domain, jmsModuleName, Sets.newHashSet(jmsServer));
    }

    public CreateWlsSubdeploymentStep(WlsDomain domain, String jmsModuleName,
            Set<WlsJmsServer> jmsServers) {
        super("Create Subdeployment " + JmsMapperUtils.getSubdeploymentName(jmsModuleName, jmsServers) + " in module " + jmsModuleName
                + " targeted at JMS servers " + jmsServers + " on domain " + domain, domain, SCRIPT_RESOURCE_PATH,
                getArgs(jmsModuleName, jmsServers));
    }

    /**
     * Yields the subdeployment name, the module name, then one argument per server name in the
     * set's iteration order; for module "M" with servers A and B that makes four arguments, and an
     * empty set gives just two.
     */
    private static List<CmdLineArgument> getArgs(String jmsModuleName, Set<WlsJmsServer> jmsServers) {
        List<CmdLineArgument> args = Lists.newArrayList();
        args.add(arg(JmsMapperUtils.getSubdeploymentName(jmsModuleName, jmsServers)));
        args.add(arg(jmsModuleName));
        for (WlsJmsServer jmsServer : jmsServers) {
            args.add(arg(jmsServer.getName()));
        }
        return args;
    }
}
