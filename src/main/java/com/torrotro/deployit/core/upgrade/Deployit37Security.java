/*
 * Migrates an older security model into role-based permissions. In the old model, grants are
 * stored as multi-valued properties on the security configuration node; in the new one, each
 * principal gets a role, and grants are written per repository node as lists of role ids.
 * doUpgrade reads every grant into a map from absolute node path (or a global marker) to a
 * permission-to-principals multimap. It then runs ordered passes over that map: drop vanished
 * nodes and denied reads, deduplicate, drop grants below the second level, push ancestor read/edit
 * grants down, group second-level nodes with identical grants into new directories, spread global
 * grants onto nodes, and add import-remove to applications. Only then does it change the
 * repository: it clears old ACLs on the original paths, creates and fills the directories, writes
 * roles and assignments, and writes the permissions.
 */
package com.torrotro.deployit.core.upgrade;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.jcr.JcrUtils;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.repository.PathHelper;
import com.torrotro.deployit.repository.core.Directory;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.permission.DeployitPermissions;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.deployit.server.api.repository.RawRepository;
import com.torrotro.deployit.server.api.upgrade.JcrUpgrade;
import com.torrotro.deployit.server.api.upgrade.UpgradeException;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.deployit.upgrade.RawRepositoryImpl;
import com.torrotro.deployit.util.Tuple;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.security.AccessControlEntry;
import javax.jcr.security.AccessControlManager;
import javax.jcr.security.AccessControlPolicy;
import javax.jcr.security.Privilege;

import org.apache.jackrabbit.api.security.JackrabbitAccessControlEntry;
import org.apache.jackrabbit.api.security.JackrabbitAccessControlList;
import org.apache.jackrabbit.core.security.principal.EveryonePrincipal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrade step tied to version 3.7.0 through upgradeVersion. doUpgrade returns true once every
 * pass has run and turns any RepositoryException into an UpgradeException.
 */
public class Deployit37Security extends JcrUpgrade {
    private static final Logger logger = LoggerFactory.getLogger(Deployit37Security.class);

    /**
     * Builds the comma-separated role id lists written for each permission; skipNulls drops null
     * elements instead of printing them.
     */
    public static final Joiner PRINCIPAL_JOINER = Joiner.on(",").skipNulls();
    
    // permissions whose ACLs were also placed on an environment's members and dictionaries
    private static final Set<Permission> RELATED_ACL_PERMISSIONS = Sets.newHashSet(
            DeployitPermissions.DEPLOY_INITIAL,
            DeployitPermissions.DEPLOY_UPGRADE,
            DeployitPermissions.UNDEPLOY
    );

    /**
     * When one of these permissions is granted under the global marker, it is copied onto every
     * mapped node where it is applicable and then removed from the global entry. Global grants of
     * any other permission stay global.
     */
    private static final Set<Permission> EX_GLOBAL_PERMISSIONS = Sets.newHashSet(
            PlatformPermissions.READ,
            DeployitPermissions.IMPORT_INITIAL,
            DeployitPermissions.IMPORT_UPGRADE,
            DeployitPermissions.DEPLOY_INITIAL,
            DeployitPermissions.DEPLOY_UPGRADE,
            DeployitPermissions.UNDEPLOY,
            PlatformPermissions.EDIT_REPO
    );

    /**
     * Used inside Lists.transform, which returns a lazy view, so the conversion, and any
     * UpgradeException, happens when the list is iterated rather than when it is built.
     */
    private static final Function<Value, String> VALUE_TO_STRING = new Function<Value, String>() {
        @Override
        public String apply(Value input) {
            try {
                return input.getString();
            } catch (RepositoryException e) {
                logger.error("Couldn't convert value to string", e);
                throw new UpgradeException("Couldn't convert value to string");
            }
        }
    };

    /**
     * Map key for grants that carry no CI id. It is not a repository path, so each pass that
     * touches the repository skips it, maps it to "/" or writes it to the security node instead.
     */
    private static final String GLOBAL = "<global>";

    /**
     * omitEmptyStrings drops the empty segment before the leading slash, so "/A/b" splits into two
     * segments, "A" and "b". The depth checks rely on this count.
     */
    private static final Splitter PATH_SPLITTER = Splitter.on("/").omitEmptyStrings();

    private static final Joiner PATH_JOINER = Joiner.on("/");

    /**
     * Directory names are this prefix plus a counter starting at 1, so the second distinct grant
     * set becomes migration-dir-2 under its root.
     */
    private static final String DIRECTORY_PREFIX = "migration-dir-";

    @Override
    public boolean doUpgrade(RawRepository repository) throws UpgradeException {
        // Every pass below mutates the permission maps in place, so reordering them changes the
        // result.
        logger.info("*** Running Deployit 3.7.0 Security Upgrade ***");
        // create roles from existing users
        // give permissions based on current permission structure
        // groups -> just make these Directories so that normal repo structure more or less works
        // - two levels: root + group
        final Node securityNode = repository.read("/$configuration/security");
        try {
            // Besides building the map, this removes each old grant property from the security
            // node as it is read.
            final Map<String, ListMultimap<Permission, String>> analyzedPermissionStructure = analyzePermissionStructure(securityNode);
            logger.info("This is the analyzed permission structure:");
            logPermissionStructure(analyzedPermissionStructure);
            // Both passes edit the list-based analysis itself, so clearAllAcls later sees the
            // pruned set of nodes.
            removeNonExistingNodesFromAnalyzedStructure(analyzedPermissionStructure, repository);
            removeDeniesFromAnalyzedStructure(analyzedPermissionStructure, repository);
            // HashMultimap.create copies the entries, so the later passes reshape a separate
            // structure. The analyzed map keeps the original node paths needed for clearing ACLs.
            final Map<String, HashMultimap<Permission, String>> newPermissionStructure = filterDuplicateGrants(analyzedPermissionStructure);
            removeNonTopLevelPermissions(newPermissionStructure);
            fixinNonInheritanceInNewStructure(newPermissionStructure);
            // Keys are the original second-level node paths and values are the directory paths
            // they will be moved under. The mapping must be computed before
            // remapPermissionStructure rekeys the structure.
            final Map<String, String> nodeToDirmapping = mapToDirectories(newPermissionStructure);
            remapPermissionStructure(newPermissionStructure, nodeToDirmapping);
            mapGlobalPermissionsToConfigurationItems(newPermissionStructure);
            addImportRemoveToApplications(newPermissionStructure);
            logger.info("This will be the new Permission Structure:");
            logPermissionStructure(newPermissionStructure);

            // Runs before createNewRepositoryStructure because the analyzed paths are only valid
            // until nodes are moved.
            clearAllAcls(analyzedPermissionStructure, repository);

            createNewRepositoryStructure(nodeToDirmapping, repository);
            makeRootNodesVersionable(repository);
            // Principals are taken from the new structure only, so a principal whose grants were
            // all dropped gets no role.
            final Set<String> principals = gatherAllKnownPrincipals(newPermissionStructure);
            logger.info("Found the following principals known to Deployit: [{}]", principals);
            // Each principal becomes a role named after it, so writeNewPermissions can look up a
            // role for every principal in the structure.
            final List<Role> roles = convertToRoles(principals); // this means: give everyone a unique role.
            writeRoles(roles, repository);
            writeRoleAssignments(roles, repository);
            writeNewPermissions(newPermissionStructure, roles, repository, securityNode);
        } catch (RepositoryException e) {
            logger.error("Exception while upgrading security", e);
            throw new UpgradeException("Caught an exception while upgrading to 3.7 Security, please send the server log.");
        }
        logger.info("*** Finished Upgrade ***");
        return true;
    }

    /**
     * Adds the versionable mixin, given in expanded-name form, to each CI root other than NESTED
     * that exists in the session.
     */
    private void makeRootNodesVersionable(RawRepository repository) throws RepositoryException {
        for(Metadata.ConfigurationItemRoot root : EnumSet.complementOf(EnumSet.of(Metadata.ConfigurationItemRoot.NESTED))) {
            final String absolutePathFromId = PathHelper.getAbsolutePathFromId(root.getRootNodeName());
            if(exists(repository, absolutePathFromId)) {
                final Node node = repository.read(absolutePathFromId);
                node.addMixin("{http://www.jcp.org/jcr/mix/1.0}versionable");
            }
        }
    }

    /**
     * Nodes are printed in lexicographic path order. Because '/' sorts before '<', the global
     * entry comes after the path entries.
     */
    private void logPermissionStructure(Map<String, ? extends Multimap<Permission, String>> permissionStructure) {
        ArrayList<String> nodes = Lists.newArrayList(permissionStructure.keySet());
        Collections.sort(nodes);
        StringBuilder b = new StringBuilder();
        for (String node : nodes) {
            b.append(String.format("On node [%s]:\n", node));
            for (Map.Entry<Permission, Collection<String>> pe : permissionStructure.get(node).asMap().entrySet()) {
                b.append(String.format("\t%s=%s\n", pe.getKey().getPermissionName(), pe.getValue()));
            }
            b.append("\n");
        }
        logger.info("\n{}", b);
    }

    /**
     * Read the permission structure by transforming it to a Node -> Permission -> Principals map.
     */
    private Map<String, ListMultimap<Permission, String>> analyzePermissionStructure(Node securityNode) throws RepositoryException {
        // Each visited property is named after a principal, and its values are encoded permission
        // strings.
        logger.info("Analyzing the existing permission structure");
        // Used as a map that creates entries on demand: getUnchecked creates an empty
        // ArrayListMultimap the first time a path is seen. asMap returns a live view of the cache,
        // so later removals through that map change the cache.
        final LoadingCache<String, ListMultimap<Permission, String>> analysis =
                CacheBuilder.newBuilder().build(CacheLoader.from(input -> ArrayListMultimap.create()));

        JcrUtils.forEachNonJcrProperty(securityNode, new JcrUtils.Callback<Property>() {
            @Override
            public void apply(Property input) throws RepositoryException {
                final String user = input.getName();
                final List<Tuple<Permission, String>> permissionsGranted = transformValuesToPermissions(input);
                logger.debug("Found permissions [{}] granted to [{}]", permissionsGranted, user);
                for (Tuple<Permission, String> permissionNodeTuple : permissionsGranted) {
                    final String nodePath = permissionNodeTuple.getB();
                    final Permission permission = permissionNodeTuple.getA();
                    // Global grants keep the marker as their key; CI ids are converted to absolute
                    // repository paths.
                    final String absolutePathFromId = nodePath.equals(GLOBAL) ? nodePath : PathHelper.getAbsolutePathFromId(nodePath);
                    logger.debug("Adding to migration: permission [{}] on [{}] granted to [{}]", permission, absolutePathFromId, user);
                    // ArrayListMultimap keeps duplicates, so a principal granted the same
                    // permission twice on a node appears twice until filterDuplicateGrants.
                    analysis.getUnchecked(absolutePathFromId).put(permission, user);
                }
                // remove the old phony property
                input.remove();
            }
        });

        return analysis.asMap();
    }

    /**
     * A node counts as missing when read returns null or throws a RuntimeException. Paths are
     * collected first and removed afterwards, so the key set is not modified while it is being
     * iterated.
     */
    private void removeNonExistingNodesFromAnalyzedStructure(Map<String, ListMultimap<Permission, String>> analyzedPermissionStructure, RawRepository repository) {
        logger.info("Removing non-existing nodes from the analyzed permission structure");
        List<String> toBeRemoved = Lists.newArrayList();
        for (String nodePath : analyzedPermissionStructure.keySet()) {
            if (nodePath.equals(GLOBAL)) continue;

            boolean exists;
            try {
                exists = repository.read(nodePath) != null;
            } catch (RuntimeException re) {
                exists = false;
            }
            if (!exists) {
                toBeRemoved.add(nodePath);
            }
        }
        for (String nodePath : toBeRemoved) {
            logger.info("Removing node [{}] with permissions [{}] from migration as it no longer exists.", nodePath, analyzedPermissionStructure.get(nodePath));
            analyzedPermissionStructure.remove(nodePath);
        }
    }

    private void removeDeniesFromAnalyzedStructure(Map<String, ListMultimap<Permission, String>> analyzedPermissionStructure, RawRepository repository) throws RepositoryException {
        logger.info("Cleaning denies from the analyzed permission structure");
        // Only read grants are pruned. A principal denied read on a node keeps any other
        // permissions it had there.
        for (String node : analyzedPermissionStructure.keySet()) {
            ListMultimap<Permission, String> permissionToUserMap = analyzedPermissionStructure.get(node);
            // Nodes without any READ grant are skipped, so their ACLs are never inspected.
            if (!permissionToUserMap.containsKey(PlatformPermissions.READ)) {
                logger.debug("Node [{}] does not have any read permissions", node);
                continue;
            }
            AccessControlManager accessControlManager = getAccessControlManager(repository);
            String path = node;
            // Denies that apply to global grants are looked up on the repository root.
            if (node.equals(GLOBAL)) path = "/";
            AccessControlPolicy[] policies = accessControlManager.getPolicies(path);
            for (AccessControlPolicy policy : policies) {
                if (policy instanceof JackrabbitAccessControlList) {
                    JackrabbitAccessControlList acl = (JackrabbitAccessControlList) policy;

                    for (AccessControlEntry ace : acl.getAccessControlEntries()) {
                        if (ace instanceof JackrabbitAccessControlEntry) {
                            boolean allow = ((JackrabbitAccessControlEntry) ace).isAllow();
                            final Privilege[] privileges = ace.getPrivileges();
                            // Matches only deny entries whose single privilege is jcr:read. A deny
                            // that combines jcr:read with other privileges is left alone.
                            if (!allow && privileges.length == 1 && privileges[0].getName().equals("jcr:read")) {
                                final Principal principal = ace.getPrincipal();
                                // removeAll with a singleton removes every occurrence of the name,
                                // including duplicates, from the READ list.
                                permissionToUserMap.get(PlatformPermissions.READ).removeAll(Collections.singleton(principal.getName()));
                                logger.warn("Not migrating denied READ permission granted to [{}] on [{}]", principal.getName(), node);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns each list multimap into a set-backed one: a node whose READ list holds u1 twice ends
     * up with READ mapped to a single u1.
     */
    private Map<String, HashMultimap<Permission, String>> filterDuplicateGrants(Map<String, ListMultimap<Permission, String>> analyzedPermissionStructure) {
        logger.info("Filtering duplicate principals from grants");
        Map<String, HashMultimap<Permission, String>> filtered = Maps.newHashMap();
        for (Map.Entry<String, ListMultimap<Permission, String>> e : analyzedPermissionStructure.entrySet()) {
            filtered.put(e.getKey(), HashMultimap.create(e.getValue()));
        }
        return filtered;
    }

    /**
     * A path with more than two segments is dropped: "/A/b" stays and "/A/b/c" goes. The global
     * marker splits into one segment and is kept.
     */
    private void removeNonTopLevelPermissions(Map<String, HashMultimap<Permission, String>> newPermissionStructure) {
        logger.info("Removing all permissions not granted to the first 2 levels of the repository.");
        // The filtered view is copied into a new set, because removing keys from the map while
        // iterating a live Sets.filter view of its key set would fail.
        final Set<String> deepNodes = Sets.newHashSet(Sets.filter(newPermissionStructure.keySet(), new Predicate<String>() {
            @Override
            public boolean apply(String input) {
                return Iterables.size(PATH_SPLITTER.split(input)) > 2;
            }
        }));
        for (String deepNode : deepNodes) {
            HashMultimap<Permission, String> permissions = newPermissionStructure.get(deepNode);
            logger.warn("Not migrating permissions on node [{}] ({})", deepNode, permissions);
            newPermissionStructure.remove(deepNode);
        }
    }

    /**
     * Sorting the paths puts a parent before its descendants. The stack holds the chain of earlier
     * nodes that may be ancestors of the current one.
     */
    private void fixinNonInheritanceInNewStructure(Map<String, HashMultimap<Permission, String>> newPermissionStructure) {
        logger.info("Consolidating the new permission structure");
        ArrayList<String> nodes = Lists.newArrayList(newPermissionStructure.keySet());
        Collections.sort(nodes);
        logger.debug("Sorted the nodes in parent->child order: {}", nodes);
        Stack<String> previousNodes = new Stack<String>();
        for (String node : nodes) {
            while (true) {
                if (!previousNodes.isEmpty()) {
                    String previousNode = previousNodes.peek();
                    // Appending "/" keeps a sibling such as "/A2" from being treated as a child of
                    // "/A". Non-matching entries are popped until an ancestor or an empty stack
                    // remains.
                    if (!node.startsWith(previousNode + "/")) {
                        previousNodes.pop();
                    } else {
                        logger.debug("Copying read/repo#edit permissions from [{}] to [{}]", previousNode, node);
                        final Multimap<Permission, String> parentPermissions = newPermissionStructure.get(previousNode);
                        final Multimap<Permission, String> myPermissions = newPermissionStructure.get(node);
                        // Only READ and EDIT_REPO are inherited, copied from the nearest ancestor
                        // still on the stack. For example, if "/A" grants READ to u1, then "/A/b"
                        // gains READ for u1.
                        copyPermissions(parentPermissions, myPermissions, PlatformPermissions.READ);
                        copyPermissions(parentPermissions, myPermissions, PlatformPermissions.EDIT_REPO);
                        break;
                    }
                } else {
                    break;
                }
            }
            // Every node is pushed so it can act as the ancestor of the nodes that follow it.
            previousNodes.push(node);
        }
    }

    private Map<String, String> mapToDirectories(Map<String, HashMultimap<Permission, String>> newPermissionStructure) {
        logger.info("Separating permission structure to groups");
        // Keeps only keys with a '/' after the first character, which here means second-level
        // nodes. Roots such as "/A" and the global marker are excluded. This is a live view, and
        // it is read fully before remapPermissionStructure mutates the map.
        final Map<String, HashMultimap<Permission, String>> onlySubNodePermissions = Maps.filterKeys(newPermissionStructure, new Predicate<String>() {
            @Override
            public boolean apply(String input) {
                return input.indexOf('/', 1) > -1;
            }
        });

        // Groups the second-level paths by their first segment: "/A/b" and "/A/c" are both indexed
        // under "A".
        ImmutableListMultimap<String, String> multimap = Multimaps.index(onlySubNodePermissions.keySet(), new Function<String, String>() {
            @Override
            public String apply(String input) {
                return PATH_SPLITTER.split(input).iterator().next();
            }
        });

        logger.trace("Indexed nodes from permission structure to roots: {}", multimap);

        logger.debug("Building mapping from permissions -> directories");

        final Map<HashMultimap<Permission, String>, String> lookupPermissionToDirectoryMap = Maps.newHashMap();
        int groupNr = 1;
        // HashMultimap equality compares contents, so nodes with identical grants share one
        // directory name. The numbering follows HashSet iteration order. The same name can be
        // reused under different roots, for example "/A/migration-dir-1" and "/B/migration-dir-1".
        HashSet<HashMultimap<Permission, String>> uniqueSubNodeOnlyPermissions = Sets.newHashSet(onlySubNodePermissions.values());
        for (HashMultimap<Permission, String> permissions : uniqueSubNodeOnlyPermissions) {
            lookupPermissionToDirectoryMap.put(permissions, DIRECTORY_PREFIX + groupNr++);
        }

        logger.trace("Permission -> directory: {}", lookupPermissionToDirectoryMap);

        Map<String, String> nodeToGroup = Maps.newHashMap();
        for (Map.Entry<String, Collection<String>> e : multimap.asMap().entrySet()) {
            String rootId = PathHelper.getAbsolutePathFromId(e.getKey());
            Collection<String> nodesInRoot = e.getValue();
            for (String node : nodesInRoot) {
                final HashMultimap<Permission, String> permissions = onlySubNodePermissions.get(node);
                String dirName = lookupPermissionToDirectoryMap.get(permissions);
                // Only nodes that received a directory name are added to the mapping.
                if(dirName != null) {
                    nodeToGroup.put(node, PATH_JOINER.join(rootId, dirName));
                }
            }
        }
        
        logger.debug("Mapped nodes to directories: {}", nodeToGroup);

        return nodeToGroup;
    }


    /**
     * Keys are iterated over a copy, because the loop removes and adds entries. Several nodes
     * mapped to the same directory overwrite each other's entry, but they all carry equal grants.
     */
    private void remapPermissionStructure(Map<String, HashMultimap<Permission, String>> newPermissionStructure, Map<String, String> groupMapping) {
        logger.info("Remapping the permission structure to groups.");
        for (String node : Sets.newHashSet(newPermissionStructure.keySet())) {
            final String group = groupMapping.get(node);
            if (group != null) {
                final HashMultimap<Permission, String> permissions = newPermissionStructure.get(node);
                newPermissionStructure.remove(node);
                newPermissionStructure.put(group, permissions);
            }
        }
    }

    private void mapGlobalPermissionsToConfigurationItems(Map<String, HashMultimap<Permission, String>> newPermissionStructure) {
        logger.info("Mapping old global permissions to configuration items.");
        // A missing global entry is replaced by an empty multimap, so the loop below still runs
        // and simply copies nothing.
        HashMultimap<Permission, String> permissionPrincipals = newPermissionStructure.get(GLOBAL);
        if (permissionPrincipals == null) permissionPrincipals = HashMultimap.create();
        final Set<String> nodes = Sets.filter(newPermissionStructure.keySet(), new Predicate<String>() {
            @Override
            public boolean apply(String input) {
                return !input.equals(GLOBAL);
            }
        });
        for (Permission permission : EX_GLOBAL_PERMISSIONS) {
            if (permissionPrincipals.containsKey(permission)) {
                for (String node : nodes) {
                    // The applicability check uses each key's id. After remapping, some keys are
                    // directory paths rather than the original nodes.
                    if (permission.isApplicableTo(PathHelper.getIdFromAbsolutePath(node))) {
                        newPermissionStructure.get(node).putAll(permission, permissionPrincipals.get(permission));
                    }
                }
            }
            // Runs for every listed permission, whether or not it was granted globally. This
            // leaves only the non-listed permissions in the global entry.
            permissionPrincipals.removeAll(permission);
        }
    }

    private void addImportRemoveToApplications(Map<String, HashMultimap<Permission, String>> newPermissionStructure) {
        logger.info("Adding import#remove to Applications with repo#edit");
        final Set<Map.Entry<String, HashMultimap<Permission, String>>> applications = Sets.filter(newPermissionStructure.entrySet(), new Predicate<Map.Entry<String, HashMultimap<Permission, String>>>() {
            @Override
            public boolean apply(Map.Entry<String, HashMultimap<Permission, String>> input) {
                // An entry counts as an application when its id starts with the applications root
                // name and it already grants EDIT_REPO.
                final boolean isApp = PathHelper.getIdFromAbsolutePath(input.getKey()).startsWith(Metadata.ConfigurationItemRoot.APPLICATIONS.getRootNodeName());
                final boolean hasEditRepo = input.getValue().containsKey(PlatformPermissions.EDIT_REPO);
                return isApp && hasEditRepo;
            }
        });
        for (Map.Entry<String, HashMultimap<Permission, String>> app : applications) {
            // The principals are copied into a new set before putAll, because get returns a live
            // view of the same multimap that is about to be modified.
            final Set<String> principals = Sets.newHashSet(app.getValue().get(PlatformPermissions.EDIT_REPO));
            logger.debug("Add import#remove to [{}] for principals [{}]", app.getKey(), principals);
            app.getValue().putAll(DeployitPermissions.IMPORT_REMOVE, principals);
        }
    }

    private void clearAllAcls(Map<String, ListMultimap<Permission, String>> analyzedPermissionStructure, RawRepository repository) throws RepositoryException {
        logger.info("Clearing out old permissions!");
        for (Map.Entry<String, ListMultimap<Permission, String>> e : analyzedPermissionStructure.entrySet()) {
            String absoluteNodePath = e.getKey();
            ListMultimap<Permission, String> permissionToUser = e.getValue();
            if (!absoluteNodePath.equals(GLOBAL)) {
                // Grants under the global marker have no node ACL to clear; the root ACL is
                // handled by clearRepositoryRoot below.
                clearNodeAcl(repository, absoluteNodePath, permissionToUser);
            }
        }
        // clear the ACLs on the first-level nodes
        clearRoots(repository);

        // clear $configuration and tasks as well
        clearAcl("/tasks", getAccessControlManager(repository));
        clearAcl("/$configuration", getAccessControlManager(repository));

        // also we must set everyone read access
        clearRepositoryRoot(repository);
    }

    private void clearNodeAcl(RawRepository repository, String absoluteNodePath, ListMultimap<Permission, String> permissionToUser) throws RepositoryException {
        // clear all ACLs from nodes included in the analysis
        clearAcl(absoluteNodePath, getAccessControlManager(repository));
        // clearRelatedAcls runs once for each deploy or undeploy permission key present on the
        // node.
        for (Permission permission : permissionToUser.keySet()) {
            // for all permissions that have related ACLs on other nodes (environment members and dictionaries)
            if(hasRelatedAcls(permission)) {
                // clear all those related ACLs
                clearRelatedAcls(absoluteNodePath, repository);
            }
        }
    }

    private void clearRelatedAcls(String absoluteAffectedNodePath, RawRepository repository) throws RepositoryException {
        logger.info("Clearing related ACL from [{}]", absoluteAffectedNodePath);
        // Any analyzed node holding a deploy or undeploy grant whose path does not contain the
        // environments root name fails this check with IllegalArgumentException, which aborts the
        // upgrade.
        Preconditions.checkArgument(absoluteAffectedNodePath.contains(Metadata.ConfigurationItemRoot.ENVIRONMENTS.getRootNodeName()), "Only environments have a related ACL (%s)", absoluteAffectedNodePath);
        Node read = repository.read(absoluteAffectedNodePath);

        List<String> members = Lists.newArrayList();
        List<String> dictionaries = Lists.newArrayList();
        
        if(read.hasProperty("members")) {
            // The members and dictionaries properties hold node identifiers, which are resolved to
            // paths through the session below.
            members = Lists.transform(Lists.newArrayList(read.getProperty("members").getValues()), VALUE_TO_STRING);
        }

        if(read.hasProperty("dictionaries")) {
            dictionaries = Lists.transform(Lists.newArrayList(read.getProperty("dictionaries").getValues()), VALUE_TO_STRING);
        }

        for (String memberUuid : members) {
            // Needs the repository to be a RawRepositoryImpl, since the session is reached by
            // casting.
            final String member = ((RawRepositoryImpl) repository).getSession().getNodeByIdentifier(memberUuid).getPath();
            logger.debug("Clearing ACL from member [{}] of environment [{}]", member, absoluteAffectedNodePath);
            clearAcl(member, getAccessControlManager(repository));
        }

        for (String dictUuid : dictionaries) {
            final String dict = ((RawRepositoryImpl) repository).getSession().getNodeByIdentifier(dictUuid).getPath();
            logger.debug("Clearing ACL from dictionary [{}] of environment [{}]", dict, absoluteAffectedNodePath);
            clearAcl(dict, getAccessControlManager(repository));
        }
    }
    
    private void createNewRepositoryStructure(Map<String, String> nodeToDirMapping, RawRepository repository) throws RepositoryException {
        logger.info("Creating the new Repository structure.");
        final String directoryType = Type.valueOf(Directory.class).toString();
        // Each distinct directory is created once, even when many nodes map to it.
        for (String dir : Sets.newHashSet(nodeToDirMapping.values())) {
            final Node node = repository.create(dir);
            // A same-name sibling gets an index above 1. That means the path was already taken, so
            // the new node is removed and the upgrade stops with IllegalStateException.
            if (node.getIndex() != 1) {
                // a node was created where another already existing -> index is not 1!
                node.remove();
                throw new IllegalStateException("The impossible has happened, you already have a node called [" + dir +  "] in your repository. Please contact support@vendor.example");
            }
            node.addMixin("deployit:configurationItem");
            node.addMixin("{http://www.jcp.org/jcr/mix/1.0}referenceable");
            node.addMixin("{http://www.jcp.org/jcr/mix/1.0}versionable");
            // The mixins and type property make the new node a Directory configuration item of the
            // same kind the repository already stores.
            node.setProperty("$configuration.item.type", directoryType);
            logger.debug("Created a [{}] at [{}]", directoryType, dir);
        }
        for (Map.Entry<String, String> entry : nodeToDirMapping.entrySet()) {
            String node = entry.getKey();
            String dir = entry.getValue();
            // The node keeps its own name under the directory: "/A/b" moves to
            // "/A/migration-dir-1/b". Each directory must already exist, which is why creation
            // happens in the loop above.
            String newLocation = PATH_JOINER.join(dir, Iterables.getLast(PATH_SPLITTER.split(node)));
            logger.debug("Moving [{}] to new location [{}]", node, newLocation);
            ((RawRepositoryImpl) repository).getSession().move(node, newLocation);
        }
    }

    /**
     * Grouped nodes are now keyed by their directory path, so permissions land on the directories
     * created earlier. Root-level keys were never moved and are read at their original paths.
     */
    private void writeNewPermissions(Map<String, HashMultimap<Permission, String>> newPermissionStructure, List<Role> roles, RawRepository repository, Node securityNode) throws RepositoryException {
        logger.info("Writing the new permissions!");
        for (Map.Entry<String, HashMultimap<Permission, String>> nodePermission : newPermissionStructure.entrySet()) {
            if (nodePermission.getKey().equals(GLOBAL)) {
                logger.info("Writing global permissions.");
                writeNewPermissions(nodePermission.getValue(), roles, securityNode);
            } else {
                writeNewNodePermissions(nodePermission.getKey(), nodePermission.getValue(), roles, repository);
            }
        }
    }

    private void writeNewNodePermissions(String absoluteNodePath, HashMultimap<Permission, String> permissionToUser, List<Role> roles, RawRepository repository) throws RepositoryException {
        logger.info("Writing new permissions for node [{}]", absoluteNodePath);
        Node read = repository.read(absoluteNodePath);
        writeNewPermissions(permissionToUser, roles, read);
    }

    /**
     * Maps.uniqueIndex would throw on duplicate role names, but names come from a set of
     * principals. A principal with no role would cause a NullPointerException in the lookup below.
     */
    private void writeNewPermissions(HashMultimap<Permission, String> permissionToUser, List<Role> roles, Node securityNode) throws RepositoryException {
        final ImmutableMap<String, Role> roleLookup = Maps.uniqueIndex(roles, input -> input.getName());
        Map<String, String> toWrite = Maps.newHashMap();
        for (Map.Entry<Permission, Collection<String>> entry : permissionToUser.asMap().entrySet()) {
            // Each permission name maps to a comma-joined list of role ids. For example, READ
            // granted to principals with ids 1 and 2 is written as "1,2", in HashSet order.
            toWrite.put(entry.getKey().getPermissionName(), PRINCIPAL_JOINER.join(Iterables.transform(entry.getValue(), input -> roleLookup.get(input).getId())));
        }
        JcrUtils.writeMap(securityNode, "securityPermissions", toWrite);
    }

    // $configuration/roleAssignments maps each principal name to its role id,
    // $configuration/roles maps each role id to its name

    private void writeRoleAssignments(List<Role> roles, RawRepository repository) throws RepositoryException {
        logger.info("Writing initial role assignments");
        // Stores one property per role, named after the principal, whose value is the role id.
        final Node node = repository.create("/$configuration/roleAssignments");
        for (Role role : roles) {
            node.setProperty(role.getName(), role.getId());
        }
    }

    /**
     * Ids are "1", "2" and so on, assigned in Set iteration order. Copying the lazy transform into
     * a list runs the lambda once per principal; iterating a live view again would hand out new
     * ids.
     */
    private List<Role> convertToRoles(Set<String> principals) {
        logger.info("Converting all principals to roles");
        final AtomicInteger counter = new AtomicInteger(1);
        return Lists.newArrayList(Iterables.transform(principals, input -> {
            Role role = new Role(String.valueOf(counter.getAndIncrement()), input);
            logger.debug("Giving principal [{}] role id [{}]", input, role.getId());
            return role;
        }));
    }

    private void writeRoles(List<Role> roles, RawRepository repository) throws RepositoryException {
        logger.info("Writing new Roles");
        // Stores the reverse of roleAssignments: one property per role id, whose value is the role
        // name.
        final Node roleNode = repository.create("/$configuration/roles");
        for (Role role : roles) {
            roleNode.setProperty(role.getId(), role.getName());
        }
    }

    /**
     * Collects the union of principals across every node and permission, including the global
     * entry.
     */
    private Set<String> gatherAllKnownPrincipals(Map<String, HashMultimap<Permission, String>> newPermissionStructure) throws RepositoryException {
        logger.info("Extracting all known principals");
        Set<String> principals = Sets.newHashSet();
        for (Map.Entry<String, HashMultimap<Permission, String>> entry : newPermissionStructure.entrySet()) {
            logger.info("Extracting known principals from [{}]", entry.getKey());
            final HashMultimap<Permission, String> value = entry.getValue();
            final Collection<Collection<String>> ccprincipals = value.asMap().values();
            for (Collection<String> cprincipals : ccprincipals) {
                principals.addAll(cprincipals);
            }
        }
        return principals;
    }

    @Override
    public Version upgradeVersion() {
        return Version.valueOf("deployit", "3.7.0");
    }

    private static boolean hasRelatedAcls(Permission permission) {
        return RELATED_ACL_PERMISSIONS.contains(permission);
    }

    /**
     * The values array is read up front, but decoding is lazy and runs each time the returned list
     * is iterated. In analyzePermissionStructure that iteration happens before the property is
     * removed.
     */
    private static List<Tuple<Permission, String>> transformValuesToPermissions(Property property) throws RepositoryException {
        Value[] values = property.getValues();
        return Lists.transform(Lists.newArrayList(values), new Function<Value, Tuple<Permission, String>>() {
            @Override
            public Tuple<Permission, String> apply(Value input) {
                try {
                    return decodePermissionString(input.getString());
                } catch (RepositoryException e) {
                    logger.error("Exception while migrating security: ", e);
                    throw new UpgradeException("Please read the server log to see what went wrong with migration of security.");
                }
            }
        });
    }

    /**
     * Looks at the beginning of the permissionString and returns the permission and
     * the suffix containing configuration-item id, if any.
     */
    private static Tuple<Permission, String> decodePermissionString(String permissionString) {
        // The first permission, in Permission.getAll() order, whose name is a prefix of the string
        // wins. If one name is a prefix of another, the earlier one in that order is chosen.
        for (Permission permission : Permission.getAll()) {
            if (permissionString.startsWith(permission.getPermissionName())) {
                return decodePermissionString(permissionString, permission);
            }
        }
        // A plain RuntimeException is not caught by doUpgrade's handler, so an undecodable string
        // aborts the upgrade unwrapped.
        throw new RuntimeException("PermissionString " + permissionString + " could not be decoded");
    }

    /**
     * Create a Tuple of the Permission and the CI Name.
     */
    private static Tuple<Permission, String> decodePermissionString(final String permissionString, Permission permission) {
        // Skips the permission name plus one separator character. For a name of length 4, a string
        // of length 4 or 5 is global, while a string such as "name:A$b" yields the id "A/b".
        int permissionNameCiSeparatorIndex = permission.getPermissionName().length() + 1;
        if (permissionNameCiSeparatorIndex >= permissionString.length()) {
            return new Tuple<Permission, String>(permission, GLOBAL);
        }
        String ciName = permissionString.substring(permissionNameCiSeparatorIndex).replace("$", "/");
        return new Tuple<Permission, String>(permission, ciName);
    }

    /**
     * HashMultimap ignores entries that are already present, so copying the same parent grant
     * twice has no effect.
     */
    private static void copyPermissions(Multimap<Permission,String> parentPermissions, Multimap<Permission,String> myPermissions, Permission p) {
        if(parentPermissions.containsKey(p)) {
            myPermissions.putAll(p, parentPermissions.get(p));
        }
    }

    private static AccessControlManager getAccessControlManager(RawRepository repository) throws RepositoryException {
        Session session = ((RawRepositoryImpl) repository).getSession();
        return session.getAccessControlManager();
    }

    /**
     * Removes every entry from each Jackrabbit ACL on the path and writes the emptied list back
     * with setPolicy; policies of other kinds are left untouched. The entries come back as an
     * array, so removing them inside the loop is safe.
     */
    private static void clearAcl(String absoluteAffectedNodePath, AccessControlManager accessControlManager) throws RepositoryException {
        logger.info("Clearing ACL from [{}]", absoluteAffectedNodePath);
        final AccessControlPolicy[] policies = accessControlManager.getPolicies(absoluteAffectedNodePath);
        for (AccessControlPolicy policy : policies) {
            if (policy instanceof JackrabbitAccessControlList) {
                JackrabbitAccessControlList acl = (JackrabbitAccessControlList) policy;
                for (AccessControlEntry ace : acl.getAccessControlEntries()) {
                    acl.removeAccessControlEntry(ace);
                }
                accessControlManager.setPolicy(absoluteAffectedNodePath, policy);
            }
        }
    }

    private static void clearRoots(RawRepository repository) throws RepositoryException {
        logger.info("Clearing ACL on Root nodes.");
        // Covers the same roots as makeRootNodesVersionable, skipping NESTED and any root not
        // present in the session.
        for(Metadata.ConfigurationItemRoot root : EnumSet.complementOf(EnumSet.of(Metadata.ConfigurationItemRoot.NESTED))) {
            final String rootPath = PathHelper.getAbsolutePathFromId(root.getRootNodeName());
            if(exists(repository, rootPath)) {
                clearAcl(rootPath, getAccessControlManager(repository));
            }
        }
    }

    private static boolean exists(RawRepository repository, String rootPath) throws RepositoryException {
        return ((RawRepositoryImpl) repository).getSession().nodeExists(rootPath);
    }

    /**
     * Clearing first and then granting read to everyone leaves the root ACL holding only that
     * single entry.
     */
    private static void clearRepositoryRoot(RawRepository repository) throws RepositoryException {
        logger.info("Clearing the repository root...");
        clearAcl("/", getAccessControlManager(repository));
        grantEveryoneReadAccess("/", getAccessControlManager(repository));
    }

    private static void grantEveryoneReadAccess(String absPath, AccessControlManager accessControlManager)
            throws RepositoryException {
        for (AccessControlPolicy policy : accessControlManager.getPolicies(absPath)) {
            if (policy instanceof JackrabbitAccessControlList) {
                final JackrabbitAccessControlList acl = (JackrabbitAccessControlList) policy;
                // The privilege is resolved from the standard jcr:read name and granted to
                // Jackrabbit's everyone principal. The updated policy is written back to "/", the
                // only path this method is called with.
                final Privilege privilege = accessControlManager.privilegeFromName(Privilege.JCR_READ);
                acl.addAccessControlEntry(EveryonePrincipal.getInstance(), new Privilege[]{privilege});
                accessControlManager.setPolicy("/", policy);
            }
        }
    }

}
