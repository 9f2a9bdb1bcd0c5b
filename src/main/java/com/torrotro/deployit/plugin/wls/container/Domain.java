/*
 * A WebLogic domain that is also the Python managing container returned by its servers and
 * clusters. Scripts run on the administration host through a wlst command line built from wlHome.
 * Its host set is the administration host plus each server's host. Starting or stopping it gathers
 * each server's start or stop steps at the given order.
 */
package com.torrotro.deployit.plugin.wls.container;

import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseContainer;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.deployit.plugin.python.PythonManagingContainer;
import com.torrotro.deployit.plugin.wls.DeploymentMode;
import com.torrotro.overthere.CmdLine;
import com.torrotro.overthere.OverthereFile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** A WebLogic domain: its scripts run with WLST on the host of the administration server, connected to it. */
@Metadata(description = "A WebLogic domain")
public class Domain extends BaseContainer implements WlsContainer, PythonManagingContainer {
    @Property(asContainment = true, description = "Host of the administration server")
    private Host host;

    /**
     * Must be the directory that holds common/bin; getScriptCommandLine appends common/bin/wlst to
     * it.
     */
    @Property(description = "WebLogic home, where common/bin/wlst can be found, such as /opt/bea/wlserver_10.3")
    private String wlHome;

    @Property(defaultValue = "AdminServer", description = "Name of the administration server")
    private String adminServerName;

    @Property(defaultValue = "t3", description = "Protocol of the administration server")
    private String protocol;

    @Property(defaultValue = "7001", description = "Port of the administration server")
    private int port;

    @Property(description = "Administrative user")
    private String username;

    @Property(password = true, description = "Password of the administrative user")
    private String password;

    @Property(required = false, defaultValue = "WEBLOGIC_12", description = "WebLogic version")
    private Version version;

    @Property(required = false, defaultValue = "false", hidden = true, description = "Run scripts through the Python daemon")
    private boolean runWithDaemon;

    @Property(required = false, defaultValue = "SINGLE_TARGET", description = "Deploy an artifact with one step per target, or one step for all its targets")
    private DeploymentMode deploymentMode;

    /**
     * A HashSet, so getHosts, getStartSteps and getStopSteps visit the servers in no fixed order.
     */
    @Property(required = false, asContainment = true, description = "Servers of the domain")
    private Set<Server> servers = new HashSet<>();

    @Override
    public Host getHost() {
        return host;
    }

    @Override
    public Domain getDomain() {
        // A domain returns itself, so code that asks any WlsContainer for its domain also works on
        // a domain.
        return this;
    }

    @Override
    public String getObjectName() {
        return "com.bea:Name=" + getName() + ",Type=Domain";
    }

    @Override
    public Set<Host> getHosts() {
        Set<Host> hosts = new HashSet<>();
        // The administration host goes in first; a server on the same host adds no second entry,
        // because the set keeps one per equal host.
        hosts.add(host);
        servers.forEach(s -> hosts.add(s.getHost()));
        return hosts;
    }

    public DeploymentMode getDeploymentMode() {
        return deploymentMode;
    }

    @Override
    public Set<Server> getServers() {
        return servers;
    }

    @Override
    public int getStopOrder() {
        return 40;
    }

    @Override
    public int getStartOrder() {
        return 90;
    }

    /** Starting or stopping a domain starts or stops each of its servers. */
    @Override
    public List<Step> getStartSteps(int order) {
        List<Step> steps = new ArrayList<>();
        // All servers' steps share the same order. With no servers the list is empty and nothing
        // is started.
        servers.forEach(s -> steps.addAll(s.getStartSteps(order)));
        return steps;
    }

    @Override
    public List<Step> getStopSteps(int order) {
        List<Step> steps = new ArrayList<>();
        servers.forEach(s -> steps.addAll(s.getStopSteps(order)));
        return steps;
    }

    @Override
    public PythonManagingContainer getManagingContainer() {
        // Returns itself, so deployeds targeted at the domain run their scripts through it, just
        // as those on its servers and clusters do.
        return this;
    }

    @Override
    public String getRuntimePath() {
        return "wls/runtime";
    }

    @Override
    public boolean runWithDaemon() {
        return runWithDaemon;
    }

    /** wlst of the WebLogic home with the script; the runtime connects to the administration server. */
    @Override
    public CmdLine getScriptCommandLine(OverthereFile script) {
        // The separator and extension come from the administration host's OS. For example, with
        // "/" and ".sh", wlHome /opt/bea/wlserver_10.3 gives
        // "/opt/bea/wlserver_10.3/common/bin/wlst.sh -i <script path>".
        String sep = host.getOs().getFileSeparator();
        return CmdLine.build(wlHome + sep + "common" + sep + "bin" + sep + "wlst" + host.getOs().getScriptExtension(), "-i", script.getPath());
    }
}
