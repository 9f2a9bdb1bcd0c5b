/*
 * Models a WebSphere deployment manager as a discoverable infrastructure configuration item that
 * is also its own WasCell. Discovery has two phases. discover queues a fixed sequence of check and
 * retrieve steps into the change plan and runs it. discoverChildrenInfo then turns the name
 * collections found under the map keys "WasNode", "WasServer" and "WasCluster" into node, server
 * and cluster objects, in that order, because servers need the nodes and clusters need the
 * servers. Every cell operation, such as running wsadmin scripts, querying objects and building
 * install paths, is delegated to one lazily created WasCellConfigurationExecutor.
 */
package com.torrotro.deployit.plugin.was.ci;

import com.torrotro.deployit.BaseConfigurationItem;
import com.torrotro.deployit.ChangePlan;
import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;
import com.torrotro.deployit.ConfigurationItemRoot;
import com.torrotro.deployit.Discoverable;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.hostsession.HostSession;
import com.torrotro.deployit.plugin.was.step.CheckServerIsInClusterStep;
import com.torrotro.deployit.plugin.was.step.CheckServerIsOnNodeStep;
import com.torrotro.deployit.plugin.was.step.CheckWasAdminAvailableStep;
import com.torrotro.deployit.plugin.was.step.RetrieveWasCellNameStep;
import com.torrotro.deployit.plugin.was.step.RetrieveWasSubtypesStep;
import com.torrotro.deployit.plugin.was.step.RetrieveWasVersionStep;
import com.torrotro.deployit.step.CheckDirExistsStep;
import com.torrotro.deployit.step.CheckFileExistenceStep;
import com.torrotro.deployit.step.HostConnectionStep;
import com.torrotro.deployit.util.LoggingStepExecutionContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ConfigurationItem(
    root = ConfigurationItemRoot.INFRASTRUCTURE, discoverable = true, category = "middleware",
    description = "A WebSphere Application Server deployment manager (WAS ND)"
)
public class WasDeploymentManager extends BaseConfigurationItem implements WasCell, Discoverable<WasDeploymentManager> {
    /**
     * Passed to the LoggingStepExecutionContext that discoverChildrenInfo creates, so step output
     * during child discovery goes to this class's log.
     */
    private static final Logger logger = LoggerFactory.getLogger(WasDeploymentManager.class);

    /**
     * Used by every host-level check step in getCheckSteps; getCellHost returns this same
     * reference.
     */
    @ConfigurationItemProperty(required = true, label = "Host", description = "Host on which the WAS deployment manager runs")
    private Host host;

    /**
     * WAS cell name
     */
    @ConfigurationItemProperty(required = true, identifying = true, label = "WebSphere name", description = "Name of the WebSphere cell, e.g. MyCell, WASCell, Cell01")
    private String name;

    /**
     * Root wasHome dir for WAS installation (deployment manager profile)
     */
    @ConfigurationItemProperty(required = true, discoveryParam = true, label = "Deployment manager profile path", description = "Root path of the WebSphere deployment manager profile. e.g. /opt/ws/6.1/profiles/dmgr", size = ConfigurationItemProperty.Size.LARGE)
    private String wasHome;

    /**
     * Admin port for the WAS cell
     */
    @ConfigurationItemProperty(required = false, label = "Administrative port", description = "TCP port which is used to login to the WebSphere deployment manager, default is 8879")
    private int port;

    /**
     * Credentials: username
     */
    @ConfigurationItemProperty(required = false, discoveryParam = true, discoveryRequired = false, label = "Administrative username", description = "Username which is used to login to the WebSphere deployment manager")
    private String username;

    /**
     * Credentials: password
     */
    @ConfigurationItemProperty(required = false, password = true, discoveryParam = true, discoveryRequired = false, label = "Administrative password", description = "Password which is used to login to the WebSphere deployment manager")
    private String password;

    /**
     * Version of WAS
     */
    @ConfigurationItemProperty(required = true, label = "WAS version", description = "Version of WebSphere Application Server")
    private WasVersion version;

    /**
     * Transient, so Java serialization skips it and it is null again after deserialization; the
     * getter below then rebuilds it.
     */
    protected transient WasCellConfigurationExecutor executor;

    /**
     * Every delegating method in this class goes through here, so the first call creates one
     * executor bound to this object and later calls reuse it.
     */
    private WasCellConfigurationExecutor getWasCellConfigurationExecutor() {
        if (executor == null) {
            executor = new WasCellConfigurationExecutor(this);
        }
        return executor;
    }

    public Host getHost() {
        return host;
    }

    public void setHost(Host host) {
        this.host = host;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Reads the same field as getName, so renaming the cell also renames the configuration item.
     */
    @Override
    public String getCellName() {
        return name;
    }

    @Override
    public void setCellName(String cellName) {
        this.name = cellName;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String getWasHome() {
        return wasHome;
    }

    @Override
    public void setWasHome(String wasHome) {
        this.wasHome = wasHome;
    }

    @Override
    public WasVersion getVersion() {
        return version;
    }

    @Override
    public void setVersion(WasVersion version) {
        this.version = version;
    }

    /**
     * Builds the check steps, adds them to the given plan and executes the plan with the discovery
     * map. The steps are constructed with this object, so any values they retrieve end up on this
     * instance, which is what is returned.
     */
    @Override
    public WasDeploymentManager discover(Map<String, Object> discoveredAdditionalInfo, ChangePlan cp) {
        List<Step> steps = getCheckSteps();
        cp.addSteps(steps);
        cp.execute(discoveredAdditionalInfo);
        return this;
    }

    /**
     * For each of the three kinds, this reads the raw name collection, builds the objects, stores
     * the result list under a numbered key and removes the raw key. The result list is stored even
     * when the raw key was absent, so the numbered keys always exist afterwards, possibly holding
     * empty lists. A raw value that is not a Collection of Strings fails the unchecked cast with a
     * ClassCastException.
     */
    @Override
    public WasDeploymentManager discoverChildrenInfo(Map<String, Object> discoveredAdditionalInfo, ChangePlan cp) {
        // Destroyed in the finally block, so it is released even when a step or cast throws
        // partway through.
        LoggingStepExecutionContext context = new LoggingStepExecutionContext(logger);
        try {
            List<WasNodeAgent> discoveredNodes = new ArrayList<WasNodeAgent>();
            Object children = discoveredAdditionalInfo.get("WasNode");
            if (children != null) {
                for (String nodeName : (Collection<String>) children) {
                    WasNodeAgent discoveredNode = new WasNodeAgent();
                    discoveredNode.setCell(this);
                    discoveredNode.setName(nodeName);
                    // For example, node "node01" in cell "Cell01" gets the label "Node node01 on
                    // Cell01".
                    discoveredNode.setLabel("Node " + nodeName + " on " + this.getName());
                    discoveredNodes.add(discoveredNode);
                }
            }
            // The list replaces the raw names, so later readers of the map see built node objects
            // under this key, not strings.
            discoveredAdditionalInfo.put("1_com.torrotro.deployit.plugin.was.ci.WasNodeAgent", discoveredNodes);
            discoveredAdditionalInfo.remove("WasNode");

            List<WasManagedServer> discoveredServers = new ArrayList<WasManagedServer>();
            children = discoveredAdditionalInfo.get("WasServer");
            if (children != null) {
                for (String serverName : (Collection<String>) children) {
                    WasManagedServer discoveredServer = new WasManagedServer();
                    discoveredServer.setName(serverName);
                    // Assigns the first node whose membership check succeeds; a server that
                    // matches no node is skipped and never reaches the result list.
                    discoveredServer.setNode(getNodeForServer(serverName, discoveredNodes, context));
                    if (discoveredServer.getNode() == null) {
                        continue;
                    }
                    // Only servers whose type is "APPLICATION_SERVER" are discovered and kept.
                    // "WEB_SERVER" is only logged. A null type, from missing properties or a
                    // missing serverType entry, and any other type are dropped without a log line.
                    String type = getApplicationServerType(discoveredServer, context);
                    if (type != null && type.equals("APPLICATION_SERVER")) {
                        discoveredServer.setLabel("Server " + serverName + " on " + discoveredServer.getNode().getLabel());
                        // The instance returned by the server's own discover is the one kept, not
                        // necessarily the object built above.
                        discoveredServer = discoveredServer.discover(discoveredAdditionalInfo, cp);
                        discoveredServers.add(discoveredServer);
                    } else if (type != null && type.equals("WEB_SERVER")) {
                        logger.info("Not discovering a web server");
                    }
                }
            }
            // This list also feeds the cluster pass below, which draws membership only from
            // servers that survived the node and type filters.
            discoveredAdditionalInfo.put("2_com.torrotro.deployit.plugin.was.ci.WasManagedServer", discoveredServers);
            discoveredAdditionalInfo.remove("WasServer");

            List<WasCluster> discoveredClusters = new ArrayList<WasCluster>();
            children = discoveredAdditionalInfo.get("WasCluster");
            if (children != null) {
                for (String clusterName : (Collection<String>) children) {
                    WasCluster discoveredCluster = new WasCluster();
                    discoveredCluster.setName(clusterName);
                    discoveredCluster.setCell(this);
                    discoveredCluster.setLabel("Cluster " + discoveredCluster.getName() + " on " + this.getName());
                    // The cluster's own discover runs before its servers are set, and the servers
                    // are then set on the returned instance.
                    discoveredCluster = discoveredCluster.discover(discoveredAdditionalInfo, cp);
                    discoveredCluster.setServers(getServersForCluster(clusterName, discoveredServers, context));
                    discoveredClusters.add(discoveredCluster);
                }
            }
            // Like the node and server passes, this leaves only the numbered key for clusters in
            // the map.
            discoveredAdditionalInfo.put("4_com.torrotro.deployit.plugin.was.ci.WasCluster", discoveredClusters);
            discoveredAdditionalInfo.remove("WasCluster");
        } finally {
            context.destroy();
        }
        return this;
    }

    /**
     * Builds a containment path such as "/Cell:Cell01/Node:node01/Server:server1" from the
     * server's node and that node's cell. It returns null, and logs an error, when no properties
     * come back; otherwise it returns the "serverType" entry, which may itself be null.
     */
    private String getApplicationServerType(WasManagedServer server, StepExecutionContext context) {
        context.logOutput("Retrieving type of server " + server);
        Map<String, String> serverProperties = this.getObjectInfo(context, "/Cell:" + server.getNode().getCell().getName() +
                "/Node:" + server.getNode().getName() + "/Server:" + server.getName());
        if (serverProperties == null) {
            logger.error("Did not received server properties for : " + "/Cell:" + server.getNode().getCell().getName() +
                    "/Node:" + server.getNode().getName() + "/Server:" + server.getName());
            return null;
        }
        return serverProperties.get("serverType");
    }

    /**
     * Scans nodes in list order and runs one CheckServerIsOnNodeStep per node until one succeeds.
     * It returns null when the list is empty or no node matches.
     */
    private WasNodeAgent getNodeForServer(String serverName, List<WasNodeAgent> discoveredNodes, StepExecutionContext context) {
        for (WasNodeAgent node : discoveredNodes) {
            context.logOutput("Checking server " + serverName + " is on node " + node);
            Step checkServerIsOnNode = new CheckServerIsOnNodeStep(serverName, node);
            if (checkServerIsOnNode.execute(context)) {
                return node;
            }
        }
        return null;
    }

    /**
     * Runs a CheckServerIsInClusterStep for each discovered server and collects those that pass;
     * the result is an empty set when none match.
     */
    private Set<WasManagedServer> getServersForCluster(String clusterName, List<WasManagedServer> discoveredServers, LoggingStepExecutionContext context) {
        Set<WasManagedServer> serversInThisCluster = new HashSet<WasManagedServer>();
        context.logOutput("Retrieving servers  in cluster " + clusterName);
        for (WasManagedServer server : discoveredServers) {
            Step checkServerIsInCluster = new CheckServerIsInClusterStep(clusterName, server);
            boolean serverIsInCluster = checkServerIsInCluster.execute(context);
            if (serverIsInCluster) {
                serversInThisCluster.add(server);
            }
        }
        return serversInThisCluster;
    }

    /**
     * The steps run in list order: host connectivity, the profile directory, the config directory,
     * then the version-info file check followed by version retrieval, the wsadmin file check
     * followed by the admin availability check, then cell name and subtypes. The config,
     * version-info and wsadmin paths come from the executor.
     */
    private List<Step> getCheckSteps() {
        List<Step> steps = new ArrayList<Step>();

        // check host connectivity
        steps.add(new HostConnectionStep(this.getHost()));

        // check for existence of the wasHome dir
        steps.add(new CheckDirExistsStep(this.getHost(), this.getWasHome()));

        // check for existence of the base config dir
        steps.add(new CheckDirExistsStep(this.getHost(), this.getConfigDirPath()));

        steps.add(new CheckFileExistenceStep(this.getHost(), this.getVersionInfoPath(), true, false, true));
        steps.add(new RetrieveWasVersionStep(this));

        steps.add(new CheckFileExistenceStep(this.getHost(), this.getWsadminPath(), true, false, true));
        steps.add(new CheckWasAdminAvailableStep(this));

        steps.add(new RetrieveWasCellNameStep(this));

        steps.add(new RetrieveWasSubtypesStep(this));

        return steps;
    }

    /**
     * Same host as getHost; it satisfies the WasCell contract.
     */
    @Override
    public Host getCellHost() {
        return host;
    }

    @Override
    public HostSession connectToAdminHost() {
        // Like every delegating method below, this returns whatever the shared executor returns,
        // without change.
        return getWasCellConfigurationExecutor().connectToAdminHost();
    }

    /**
     * The int result and the caller-supplied host session are passed straight through to and from
     * the executor.
     */
    @Override
    public int executeWsadminJythonScript(StepExecutionContext ctx, HostSession cellHostSession, String scriptPath, String... args) {
        return getWasCellConfigurationExecutor().executeWsadminJythonScript(ctx, cellHostSession, scriptPath, args);
    }

    @Override
    public Map<String, String> getCellPropertiesInfo(StepExecutionContext ctx) {
        return getWasCellConfigurationExecutor().getCellPropertiesInfo(ctx);
    }

    @Override
    public Map<String, String> getObjectInfo(StepExecutionContext ctx, String objectContainmentPath) {
        return getWasCellConfigurationExecutor().getObjectInfo(ctx, objectContainmentPath);
    }

    @Override
    public Map<String, String> getObjectInfoWithSubLevelByName(StepExecutionContext ctx, String objectContainmentPath, String subLevelName) {
        return getWasCellConfigurationExecutor().getObjectInfoWithSubLevelByName(ctx, objectContainmentPath, subLevelName);
    }

    @Override
    public Map<String, String> getObjectInfoWithSubLevelByType(StepExecutionContext ctx, String objectContainmentPath, String subLevelType) {
        return getWasCellConfigurationExecutor().getObjectInfoWithSubLevelByType(ctx, objectContainmentPath, subLevelType);
    }

    @Override
    public Map<String, String> getObjectInfoWithSubLevelByTypeAndName(StepExecutionContext ctx, String objectContainmentPath, String subLevelType, String subLevelName) {
        return getWasCellConfigurationExecutor().getObjectInfoWithSubLevelByTypeAndName(ctx, objectContainmentPath, subLevelType, subLevelName);
    }

    @Override
    public Collection<String> getObjectInfoWithSubLevelByTypeNamesOnly(StepExecutionContext ctx, String objectContainmentPath, String subLevelType) {
        return getWasCellConfigurationExecutor().getObjectInfoWithSubLevelByTypeNamesOnly(ctx, objectContainmentPath, subLevelType);
    }

    @Override
    public Map<String, String> getObjectInfoById(StepExecutionContext ctx, String objectId) {
        return getWasCellConfigurationExecutor().getObjectInfoById(ctx, objectId);
    }

    /**
     * The path getters from here to getServerStatusPath derive their values in the executor;
     * getCheckSteps uses three of them.
     */
    @Override
    public String getConfigDirPath() {
        return getWasCellConfigurationExecutor().getConfigDirPath();
    }

    @Override
    public String getPluginFilePath() {
        return getWasCellConfigurationExecutor().getPluginFilePath();
    }

    @Override
    public String getVersionInfoPath() {
        return getWasCellConfigurationExecutor().getVersionInfoPath();
    }

    @Override
    public String getWsadminPath() {
        return getWasCellConfigurationExecutor().getWsadminPath();
    }

    @Override
    public String getStartServerPath() {
        return getWasCellConfigurationExecutor().getStartServerPath();
    }

    @Override
    public String getStopServerPath() {
        return getWasCellConfigurationExecutor().getStopServerPath();
    }

    @Override
    public String getServerStatusPath() {
        return getWasCellConfigurationExecutor().getServerStatusPath();
    }

    /**
     * The deployment manager is its own cell, so nodes and clusters given setCell(this) during
     * discovery resolve back to this object.
     */
    @Override
    public WasCell getCell() {
        return this;
    }

    /**
     * Fixed strings identify this scope as a cell: the short description is lower case, while the
     * config id and target types are both "Cell".
     */
    @Override
    public String getShortTypeDescription() {
        return "cell";
    }

    @Override
    public String getWasConfigIdType() {
        return "Cell";
    }

    @Override
    public String getWasTargetType() {
        return "Cell";
    }
}
