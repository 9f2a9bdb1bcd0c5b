/*
 * Resolves the web servers referenced by the EAR and WAR modules of a deployment, for subclasses
 * to use during planning. getReferencedWebservers walks each module from getEarAndWarModules and
 * takes the web servers the module references directly. It also gathers web server names from the
 * module and from its web modules. Each name is resolved in the repository through findWebServers
 * and findWebServer, limited to servers under the module's own cell, using either a full
 * WebSphere:cell,node,server name or a plain server name. A name that matches no server, or
 * several, stops planning with an IllegalStateException.
 */
package com.torrotro.deployit.plugin.was.contributor.webserver;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrotro.deployit.plugin.api.deployment.planning.DeploymentPlanningContext;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.was.container.ManagedWebServer;
import com.torrotro.deployit.plugin.was.container.WasContainer;
import com.torrotro.deployit.plugin.was.contributor.CollectDeployedsOfTypesContributor;
import com.torrotro.deployit.plugin.was.deployed.ExtensibleDeployedArtifact;
import com.torrotro.deployit.plugin.was.util.Predicates;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractReferencedWebserverContributor extends CollectDeployedsOfTypesContributor<ExtensibleDeployedArtifact> {
    private static final Logger logger = LoggerFactory.getLogger(AbstractReferencedWebserverContributor.class);
    /**
     * Property names read from deployed modules: webServers holds ManagedWebServer objects,
     * webServerNames holds names still to be resolved, and webModules holds configuration items
     * that carry their own webServerNames.
     */
    static final String WEBSERVERS_PROPERTY = "webServers";
    static final String WEBSERVER_NAMES_PROPERTY = "webServerNames";
    static final String WEBMODULES_PROPERTY = "webModules";

    /**
     * Matches deployeds typed was.EarModule or was.WarModule; any other ExtensibleDeployedArtifact
     * is ignored by both module-collecting loops.
     */
    private static final Predicate<ConfigurationItem> IS_EAR_OR_WAR_MODULE = com.google.common.base.Predicates.or(
            Predicates.instanceOf(Type.valueOf("was.EarModule")),
            Predicates.instanceOf(Type.valueOf("was.WarModule"))
    );

    public AbstractReferencedWebserverContributor() {
        super(Type.valueOf(ExtensibleDeployedArtifact.class));
    }

    /**
     * The result is a set, so a server referenced by several modules, or both directly and by
     * name, appears once. For modified and unchanged deltas both the previous and the current
     * deployed are walked, so servers from either version are included.
     */
    protected Set<ManagedWebServer> getReferencedWebservers(DeploymentPlanningContext ctx) {
        ImmutableSet.Builder<ManagedWebServer> webservers = ImmutableSet.builder();
        for (ExtensibleDeployedArtifact earOrWarModule : getEarAndWarModules()) {
            Set<ManagedWebServer> referencedWebservers = earOrWarModule.getProperty(WEBSERVERS_PROPERTY);
            if (referencedWebservers != null) {
                webservers.addAll(referencedWebservers);
            }
            // Names are collected per module into a set, so each distinct name is resolved once
            // for that module and within that module's cell.
            Set<String> webServerNames = Sets.newConcurrentHashSet();

            Set<ConfigurationItem> webModules = earOrWarModule.getProperty(WEBMODULES_PROPERTY);
            for (ConfigurationItem webModule : webModules) {
                Set<String> names = webModule.getProperty(WEBSERVER_NAMES_PROPERTY);
                webServerNames.addAll(names);
            }
            Set<String> names = earOrWarModule.getProperty(WEBSERVER_NAMES_PROPERTY);
            webServerNames.addAll(names);
            WasContainer container = earOrWarModule.getContainer();
            webservers.addAll(findWebServers(ctx, container, webServerNames));
        }
        return webservers.build();
    }

    private Iterable<? extends ManagedWebServer> findWebServers(DeploymentPlanningContext ctx, WasContainer container, Set<String> webServerNames) {
        ImmutableSet.Builder<ManagedWebServer> webServers = ImmutableSet.builder();
        for (String webServerName : webServerNames) {
            ManagedWebServer server = findWebServer(ctx, container, webServerName);
            if (null != server) {
                webServers.add(server);
            }
        }
        return webServers.build();
    }

    private ManagedWebServer findWebServer(DeploymentPlanningContext ctx, WasContainer container, String webServerName) {
        ManagedWebServer server = null;

        // Names in the WebSphere: form are matched on cell, node and server name, and any other
        // non-blank name on the server name alone. A blank or whitespace-only name returns null,
        // which findWebServers skips.
        if (webServerName.startsWith("WebSphere:")) {
            server = findWebServer(ctx, container, webServerName, filterByFullName(webServerName));
        } else if (!webServerName.trim().equals("")) {
            server = findWebServer(ctx, container, webServerName, filterByName(webServerName));
        }

        return server;
    }

    private ManagedWebServer findWebServer(DeploymentPlanningContext ctx, WasContainer container, String webServerName, Predicate<ManagedWebServer> predicate) {
        ManagedWebServer server = null;
        Repository repository = ctx.getRepository();
        // Only servers whose id starts with the cell id plus a slash count. For cell id c1, the id
        // c1/n1/ws1 qualifies but c10/n1/ws1 does not, because the slash blocks a prefix match on
        // a longer cell id.
        final String cellId = container.getCell().getId();

        List<ManagedWebServer> webServers = repository.search(Type.valueOf(ManagedWebServer.class));
        List<ManagedWebServer> webServersUnderSameCell = Lists.newArrayList(Iterables.filter(webServers, new Predicate<ManagedWebServer>() {
            public boolean apply(ManagedWebServer input) {
                return input.getId().startsWith(cellId + "/");
            }
        }));

        List<ManagedWebServer> foundServers = Lists.newArrayList(Iterables.filter(webServersUnderSameCell, predicate));
        // Exactly one match is required; zero or several matches are logged and thrown, which ends
        // the calling getReferencedWebservers.
        if (foundServers.size() == 1) {
            server = foundServers.get(0);
        } else if (foundServers.size() > 1) {
            logger.error("Found more than one web server with name: {} under cell {}", webServerName, cellId);
            throw new IllegalStateException(String.format("Found more than one web server with name: %s under cell %s", webServerName, cellId));
        } else {
            logger.error("Didn't find web server with name: {} under cell {}", webServerName, cellId);
            throw new IllegalStateException(String.format("Didn't find web server with name: %s under cell %s", webServerName, cellId));
        }
        return server;
    }

    private Predicate<ManagedWebServer> filterByName(final String webServerName) {
        return new Predicate<ManagedWebServer>() {
            public boolean apply(ManagedWebServer input) {
                // Compares the server name exactly; the cell limit comes from the caller's id
                // filter.
                return input.getName().equals(webServerName);
            }
        };
    }

    protected Predicate<ManagedWebServer> filterByFullName(final String webServerName) {
        // format is WebSphere:cell=<cellName>,node=<nodeName>,server=<serverName>
        try {
            // For WebSphere:cell=c1,node=n1,server=ws1 the three groups are c1, n1 and ws1.
            Pattern p = Pattern.compile("WebSphere:cell=(.*),node=(.*),server=(.*)");
            Matcher matcher = p.matcher(webServerName);
            // The boolean result is not checked. On a string that does not match, group throws,
            // and the catch below turns that into an IllegalStateException naming the input.
            matcher.matches();
            final String serverCellName = matcher.group(1);
            final String serverNodeName = matcher.group(2);
            final String serverName = matcher.group(3);

            return new Predicate<ManagedWebServer>() {
                public boolean apply(ManagedWebServer input) {
                    // All three parts must match exactly: the cell name taken from the server's
                    // node, the server name and the node name.
                    return input.getNode().getCell().getCellName().equals(serverCellName) &&
                            input.getName().equals(serverName) &&
                            input.getNode().getNodeName().equals(serverNodeName);
                }
            };
        } catch (Throwable t) {
            String msg = String.format("Unable to create filter for web server name '%s'", webServerName);
            logger.error(msg, t);
            throw new IllegalStateException(msg, t);
        }
    }

    /**
     * Created and removed deployeds are filtered directly. Modified and unchanged deltas are
     * chosen by their current deployed and then add both previous and current. The list keeps
     * duplicates, which the set in getReferencedWebservers collapses.
     */
    private Collection<ExtensibleDeployedArtifact> getEarAndWarModules() {
        ImmutableList.Builder<ExtensibleDeployedArtifact> earAndWarModules = ImmutableList.builder();
        earAndWarModules.addAll(Iterables.filter(Iterables.concat(deployedsCreated, deployedsRemoved), IS_EAR_OR_WAR_MODULE));

        Iterable<TypedDelta> earAndWarModuleDeltas = Iterables.filter(Iterables.concat(deployedsModified, deployedsNoop), new Predicate<TypedDelta>() {
            @Override
            public boolean apply(CollectDeployedsOfTypesContributor<ExtensibleDeployedArtifact>.TypedDelta input) {
                return IS_EAR_OR_WAR_MODULE.apply(input.getDeployed());
            }
        });

        for (TypedDelta earOrWarModuleDelta : earAndWarModuleDeltas) {
            earAndWarModules.add(earOrWarModuleDelta.getPrevious());
            earAndWarModules.add(earOrWarModuleDelta.getDeployed());
        }

        return earAndWarModules.build();
    }
}
