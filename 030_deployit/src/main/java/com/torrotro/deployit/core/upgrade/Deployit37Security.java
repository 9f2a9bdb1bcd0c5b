/*
 * Migrates the repository's old security model, held as per-principal multi-valued properties on
 * the security node, into a role-based model with permissions stored per node. doUpgrade runs the
 * steps in a fixed order. It reads and consumes the old grants into a
 * node-to-permission-to-principal structure, then prunes and normalises it. It groups second-level
 * nodes with identical grants into newly created directory nodes, and clears all old ACLs while
 * the old paths are still valid before moving nodes. Finally it turns every principal into a
 * numbered role and writes roles, role assignments and comma-joined role ids per permission.
 */
package com.torrotro.deployit.core.upgrade;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.jcr.JcrUtils;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot;
import com.torrotro.deployit.repository.JcrPathHelper;
import com.torrotro.deployit.repository.core.Directory;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.server.api.repository.RawRepository;
import com.torrotro.deployit.server.api.upgrade.Upgrade;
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
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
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
 * An Upgrade step whose helpers mostly pass one mutable map keyed by absolute node path, or by the
 * GLOBAL marker, down the pipeline, each rewriting it in place.
 */
public class Deployit37Security extends Upgrade {

    /**
     * Joins the role ids granted one permission into a single comma-separated value, dropping
     * nulls.
     */
    public static final Joiner PRINCIPAL_JOINER = Joiner.on(",").skipNulls();
    /**
     * The permissions that involve ACL's.
     */
    private static final EnumSet<Permission> RELATED_ACL_PERMISSIONS = EnumSet.of(Permission.DEPLOY_INITIAL, Permission.DEPLOY_UPGRADE, Permission.UNDEPLOY);
    /**
     * Permissions that were global in the old model; global grants of these are pushed down onto
     * every node where they apply and then dropped from the global set.
     */
    private static final EnumSet<Permission> EX_GLOBAL_PERMISSIONS = EnumSet.of(Permission.READ, Permission.IMPORT_INITIAL, Permission.IMPORT_UPGRADE, Permission.DEPLOY_INITIAL, Permission.DEPLOY_UPGRADE, Permission.UNDEPLOY, Permission.EDIT_REPO);
    /**
     * Used with Lists.transform, so conversion happens lazily when a list element is read; a read
     * failure surfaces as an UpgradeException at that point.
     */
    private static final Function<Value, String> VALUE_TO_STRING = new Function<Value, String>() {
        @Override
        public String apply(Value value) {
            try {
                return value.getString();
            } catch (RepositoryException e) {
                logger.error("Couldn't convert value to string", e);
                throw new UpgradeException("Couldn't convert value to string");
            }
        }
    };

    /**
     * Map key for grants that carried no node; it cannot collide with a path because real keys are
     * absolute paths.
     */
    private static final String GLOBAL = "<global>";
    /**
     * Empty strings are omitted so the leading slash adds no segment, e.g. "/Environments/dev"
     * splits into two segments, "Environments" and "dev".
     */
    private static final Splitter PATH_SPLITTER = Splitter.on("/").omitEmptyStrings();
    private static final Joiner PATH_JOINER = Joiner.on("/");
    /**
     * Directory names are this prefix plus a counter starting at 1, e.g. "migration-dir-1".
     */
    private static final String DIRECTORY_PREFIX = "migration-dir-";

    /**
     * The order is load-bearing: ACLs are cleared using the pre-move paths in analyzed before
     * createNewRepositoryStructure moves nodes, and roles are built from the final structure so
     * that every principal written later has a role.
     */
    @Override
    public boolean doUpgrade(RawRepository repository) throws UpgradeException {
        logger.info("*** Running Deployit 3.7.0 Security Upgrade ***");
        // The old grants live as properties of this node; analyzePermissionStructure deletes them,
        // and global permissions are later written back to the same node.
        Node securityNode = repository.read("/$configuration/security");
        try {
            // analyzed keeps the raw, unmerged grants under their old paths and is reused later to
            // know which ACLs to clear.
            Map<String, ListMultimap<Permission, String>> analyzed = analyzePermissionStructure(securityNode);
            logger.info("This is the analyzed permission structure:");
            logPermissionStructure(analyzed);
            // Dropping nodes that can no longer be read must come before
            // removeDeniesFromAnalyzedStructure, which asks the access control manager for
            // policies on each remaining path.
            removeNonExistingNodesFromAnalyzedStructure(analyzed, repository);
            removeDeniesFromAnalyzedStructure(analyzed, repository);

            // From here on the work is on a de-duplicated copy, so analyzed keeps the old node set
            // for clearAllAcls.
            Map<String, HashMultimap<Permission, String>> newStructure = filterDuplicateGrants(analyzed);
            removeNonTopLevelPermissions(newStructure);
            fixinNonInheritanceInNewStructure(newStructure);

            // Despite its name, this maps each second-level node path to the directory path it
            // will be moved under.
            Map<String, String> permissionsToDirectories = mapToDirectories(newStructure);

            // Rekeys the structure by directory path, so later steps and the writes target the new
            // locations.
            remapPermissionStructure(newStructure, permissionsToDirectories);
            mapGlobalPermissionsToConfigurationItems(newStructure);
            addImportRemoveToApplications(newStructure);

            logger.info("This will be the new Permission Structure:");
            logPermissionStructure(newStructure);
            // Must run before createNewRepositoryStructure, because the analyzed keys and
            // environment member lookups use the paths as they were before the moves.
            clearAllAcls(analyzed, repository);
            createNewRepositoryStructure(permissionsToDirectories, repository);
            // Every configuration-item root except NESTED gets the versionable mixin, matching the
            // mixin added to each new directory.
            makeRootNodesVersionable(repository);
            Set<String> principals = gatherAllKnownPrincipals(newStructure);
            logger.info("Found the following principals known to Deployit: [{}]", principals);
            // Role ids are assigned here once and shared by the three writes below, so the role
            // list, the role assignments and the permission values stay consistent.
            List<Role> roles = convertToRoles(principals);
            writeRoles(roles, repository);
            writeRoleAssignments(roles, repository);
            writeNewPermissions(newStructure, roles, repository, securityNode);
        } catch (RepositoryException e) {
            // A RepositoryException from any step aborts the whole upgrade; UpgradeExceptions
            // thrown inside the lazy transforms propagate unchanged.
            logger.error("Exception while upgrading security", e);
            throw new UpgradeException("Caught an exception while upgrading to 3.7 Security, please send the server log.");
        }
        logger.info("*** Finished Upgrade ***");
        return true;
    }

    /**
     * Walks the same set of roots as clearRoots, which is every ConfigurationItemRoot except
     * NESTED.
     */
    private void makeRootNodesVersionable(RawRepository repository) throws RepositoryException {
        for (ConfigurationItemRoot root : EnumSet.complementOf(EnumSet.of(ConfigurationItemRoot.NESTED))) {
            repository.read(JcrPathHelper.getAbsolutePathFromId(root.getRootNodeName()))
                    .addMixin("{http://www.jcp.org/jcr/mix/1.0}versionable");
        }
    }

    /**
     * Builds one log block with nodes in sorted order, listing each permission name with its
     * principals beneath the node.
     */
    private void logPermissionStructure(Map<String, ? extends Multimap<Permission, String>> perms) {
        ArrayList<String> nodes = Lists.newArrayList(perms.keySet());
        Collections.sort(nodes);
        StringBuilder builder = new StringBuilder();
        for (String node : nodes) {
            builder.append(String.format("On node [%s]:\n", node));
            for (Map.Entry<Permission, Collection<String>> entry : perms.get(node).asMap().entrySet()) {
                builder.append(String.format("\t%s=%s\n", entry.getKey().getPermissionName(), entry.getValue()));
            }
            builder.append("\n");
        }
        logger.info("\n{}", builder);
    }

    /**
     * Each non-JCR property of the security node is named after a principal, and its values are
     * encoded permission strings. Decoding each string yields a permission and a node, and the
     * principal is added to that node's list under that permission.
     */
    private Map<String, ListMultimap<Permission, String>> analyzePermissionStructure(final Node securityNode)
            throws RepositoryException {
        logger.info("Analyzing the existing permission structure");
        // A computing map creates an empty ArrayListMultimap on the first get of a node, so the
        // put below never needs a presence check.
        final ConcurrentMap<String, ListMultimap<Permission, String>> permissionStructure = new MapMaker().makeComputingMap(
                new Function<String, ListMultimap<Permission, String>>() {
                    @Override
                    public ListMultimap<Permission, String> apply(String input) {
                        return ArrayListMultimap.create();
                    }
                });
        JcrUtils.forEachNonJcrProperty(securityNode, new JcrUtils.Callback<Property>() {
            @Override
            public void apply(Property p) throws RepositoryException {
                final String principalId = p.getName();
                List<Tuple<Permission, String>> permissions = transformValuesToPermissions(p);
                logger.debug("Found permissions [{}] granted to [{}]", permissions, principalId);
                for (Tuple<Permission, String> permission : permissions) {
                    String rawNode = permission.getB();
                    Permission perm = permission.getA();
                    // Node ids in the old strings are relative, so they are turned into absolute
                    // paths; the GLOBAL marker is kept as is.
                    String node = rawNode.equals(GLOBAL) ? rawNode : JcrPathHelper.getAbsolutePathFromId(rawNode);
                    logger.debug("Adding to migration: permission [{}] on [{}] granted to [{}]", perm, node, principalId);
                    // An ArrayListMultimap keeps duplicates, so a principal granted the same
                    // permission twice appears twice until filterDuplicateGrants.
                    permissionStructure.get(node).put(perm, principalId);
                }
                // The old property is removed once its values are read, leaving the security node
                // free of old-format grants.
                p.remove();
            }
        });
        return permissionStructure;
    }

    /**
     * Nodes are collected first and removed afterwards, because removing from the map while
     * iterating its keySet would fail.
     */
    private void removeNonExistingNodesFromAnalyzedStructure(Map<String, ListMultimap<Permission, String>> permissionStructure, RawRepository repository) {
        logger.info("Removing non-existing nodes from the analyzed permission structure");
        List<String> nodesToRemove = Lists.newArrayList();
        for (String node : permissionStructure.keySet()) {
            if (node.equals(GLOBAL)) {
                continue;
            }

            boolean exists;
            try {
                // A read that returns null or throws a RuntimeException both count as a missing
                // node.
                exists = repository.read(node) != null;
            } catch (RuntimeException e) {
                exists = false;
            }
            if (!exists) {
                nodesToRemove.add(node);
            }
        }
        for (String nodeToRemove : nodesToRemove) {
            logger.info("Removing node [{}] with permissions [{}] from migration as it no longer exists.", nodeToRemove, permissionStructure.get(nodeToRemove));
            permissionStructure.remove(nodeToRemove);
        }
    }

    /**
     * Only nodes that carry READ grants are inspected. A deny entry whose single privilege is
     * jcr:read means the principal was denied, so that principal's READ grant is not migrated.
     */
    private void removeDeniesFromAnalyzedStructure(Map<String, ListMultimap<Permission, String>> permissionStructure, RawRepository repository) throws RepositoryException {
        logger.info("Cleaning denies from the analyzed permission structure");
        for (String node : permissionStructure.keySet()) {
            ListMultimap<Permission, String> permissions = permissionStructure.get(node);
            if (!permissions.containsKey(Permission.READ)) {
                logger.debug("Node [{}] does not have any read permissions", node);
                continue;
            }
            // The manager is looked up on every node visited; getAccessControlManager fetches it
            // from the session each time.
            AccessControlManager accessControlManager = getAccessControlManager(repository);
            // GLOBAL is no path; its denies sit on the repository root.
            AccessControlPolicy[] policies = accessControlManager.getPolicies(node.equals(GLOBAL) ? "/" : node);
            for (AccessControlPolicy policy : policies) {
                if (policy instanceof JackrabbitAccessControlList) {
                    JackrabbitAccessControlList ace = (JackrabbitAccessControlList) policy;
                    for (AccessControlEntry entry : ace.getAccessControlEntries()) {
                        if (entry instanceof JackrabbitAccessControlEntry) {
                            boolean allow = ((JackrabbitAccessControlEntry) entry).isAllow();
                            Privilege[] privileges = entry.getPrivileges();
                            // Entries that deny several privileges, or deny anything other than
                            // jcr:read alone, are ignored here.
                            if (!allow && privileges.length == 1 && privileges[0].getName().equals("jcr:read")) {
                                Principal principal = entry.getPrincipal();
                                // Removes every occurrence of the principal from the node's READ
                                // list, which is a live view.
                                permissions.get(Permission.READ).removeAll(Collections.singleton(principal.getName()));
                                logger.warn("Not migrating denied READ permission granted to [{}] on [{}]", principal.getName(), node);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Copying into a HashMultimap collapses repeated permission and principal pairs, e.g. READ
     * with [a, a, b] becomes READ with {a, b}.
     */
    private Map<String, HashMultimap<Permission, String>> filterDuplicateGrants(Map<String, ListMultimap<Permission, String>> analyzed) {
        logger.info("Filtering duplicate principals from grants");
        Map<String, HashMultimap<Permission, String>> newPermissions = Maps.newHashMap();
        for (Map.Entry<String, ListMultimap<Permission, String>> entry : analyzed.entrySet()) {
            newPermissions.put(entry.getKey(), HashMultimap.create(entry.getValue()));
        }
        return newPermissions;
    }

    /**
     * Keeps only keys with at most two path segments, which excludes deeper nodes such as
     * "/Environments/dev/app" with three. GLOBAL splits to one segment and is always kept.
     */
    private void removeNonTopLevelPermissions(Map<String, HashMultimap<Permission, String>> newStructure) {
        logger.info("Removing all permissions not granted to the first 2 levels of the repository.");
        HashSet<String> nodesByDepth = Sets.newHashSet(Sets.filter(newStructure.keySet(), new Predicate<String>() {
            @Override
            public boolean apply(String node) {
                // The filtered set is a live view of the keySet, so it is copied into a HashSet
                // before entries are removed.
                return Iterables.size(PATH_SPLITTER.split(node)) > 2;
            }
        }));
        for (String node : nodesByDepth) {
            HashMultimap<Permission, String> permissions = newStructure.get(node);
            logger.warn("Not migrating permissions on node [{}] ({})", node, permissions);
            newStructure.remove(node);
        }
    }

    /**
     * Grants READ and EDIT_REPO from each node to its path descendants in the structure, e.g.
     * principals that may read "/Environments" are added to "/Environments/dev" if that node also
     * has grants.
     */
    private void fixinNonInheritanceInNewStructure(Map<String, HashMultimap<Permission, String>> newStructure) {
        logger.info("Consolidating the new permission structure");
        ArrayList<String> nodes = Lists.newArrayList(newStructure.keySet());
        // Lexicographic sorting places a path before any path that extends it, so ancestors are
        // visited before their descendants.
        Collections.sort(nodes);
        logger.debug("Sorted the nodes in parent->child order: {}", nodes);
        Stack<String> parentStack = new Stack<String>();
        // The stack holds the current chain of ancestors; entries that are not ancestors of the
        // current node are popped for good, since later nodes in sorted order cannot fall under
        // them either.
        for (String node : nodes) {
            while (!parentStack.isEmpty()) {
                String parent = parentStack.peek();
                // A path prefix test that includes the separator. The first stacked entry that is a
                // path ancestor of the node is taken as its parent, and entries that are not are
                // popped for good.
                if (node.startsWith(parent + "/")) {
                    logger.debug("Copying read/repo#edit permissions from [{}] to [{}]", parent, node);
                    Multimap<Permission, String> parentPermissions = newStructure.get(parent);
                    Multimap<Permission, String> childPermissions = newStructure.get(node);
                    // Only READ and EDIT_REPO are inherited; other permissions on the parent stay
                    // where they are.
                    copyPermissions(parentPermissions, childPermissions, Permission.READ);
                    copyPermissions(parentPermissions, childPermissions, Permission.EDIT_REPO);
                    break;
                } else {
                    parentStack.pop();
                }
            }
            // Every node is pushed, so it can serve as the parent of the nodes that follow it.
            parentStack.push(node);
        }
    }

    /**
     * Groups second-level nodes by identical permission sets, so nodes with equal grants land in
     * the same directory. The result maps each such node to "<root path>/migration-dir-N".
     */
    private Map<String, String> mapToDirectories(Map<String, HashMultimap<Permission, String>> newStructure) {
        logger.info("Separating permission structure to groups");
        // A "/" after the first character means at least two segments, e.g. "/Environments/dev".
        // Root keys such as "/Environments" and the GLOBAL marker are left out, and are never
        // moved.
        Map<String, HashMultimap<Permission, String>> filteredPermissionStructure = Maps.filterKeys(newStructure, new Predicate<String>() {
            @Override
            public boolean apply(String node) {
                return node.indexOf("/", 1) > -1;
            }
        });
        ListMultimap<String, String> nodesByRoot = Multimaps.index(filteredPermissionStructure.keySet(), new Function<String, String>() {
            @Override
            public String apply(String input) {
                // The index key is the first path segment, e.g. "Environments" for
                // "/Environments/dev".
                return PATH_SPLITTER.split(input).iterator().next();
            }
        });
        logger.trace("Indexed nodes from permission structure to roots: {}", nodesByRoot);
        logger.debug("Building mapping from permissions -> directories");
        Map<HashMultimap<Permission, String>, String> permissionsToDirectories = Maps.newHashMap();
        // One number per distinct permission set across all roots. Equal sets under different
        // roots get the same directory name, e.g. "migration-dir-1", under each root. Numbers
        // follow HashSet iteration order, so which set gets which number is not fixed.
        int counter = 1;
        // HashMultimap equality compares contents, so the set holds each distinct grant
        // combination once and the lookup below finds a node's directory by value.
        for (HashMultimap<Permission, String> permissions : Sets.newHashSet(filteredPermissionStructure.values())) {
            permissionsToDirectories.put(permissions, DIRECTORY_PREFIX + (counter++));
        }
        logger.trace("Permission -> directory: {}", permissionsToDirectories);
        Map<String, String> nodesToDirectories = Maps.newHashMap();
        for (Map.Entry<String, Collection<String>> nodesForRoot : nodesByRoot.asMap().entrySet()) {
            // Rebuilds the absolute root path from the first segment, so the directory is created
            // directly under the root the node already sits in.
            String root = JcrPathHelper.getAbsolutePathFromId(nodesForRoot.getKey());
            for (String node : nodesForRoot.getValue()) {
                String directoryName = permissionsToDirectories.get(filteredPermissionStructure.get(node));
                if (directoryName != null) {
                    nodesToDirectories.put(node, PATH_JOINER.join(root, directoryName));
                }
            }
        }
        logger.debug("Mapped nodes to directories: {}", nodesToDirectories);
        return nodesToDirectories;
    }

    /**
     * Moves each grouped node's permissions to its directory key. Nodes sharing a directory have
     * equal permissions, so the overwrite keeps the same grants. Nodes without a directory keep
     * their own key.
     */
    private void remapPermissionStructure(Map<String, HashMultimap<Permission, String>> permissionStructure, Map<String, String> nodesToDirectories) {
        logger.info("Remapping the permission structure to groups.");
        // The keys are copied first because the loop removes and inserts entries in the same map.
        HashSet<String> nodes = Sets.newHashSet(permissionStructure.keySet());
        for (String node : nodes) {
            String directory = nodesToDirectories.get(node);
            if (directory != null) {
                HashMultimap<Permission, String> permissions = permissionStructure.get(node);
                // The entry is removed before the directory key is put, so the old path no longer
                // receives permissions.
                permissionStructure.remove(node);
                permissionStructure.put(directory, permissions);
            }
        }
    }

    /**
     * Pushes global grants of every EX_GLOBAL_PERMISSIONS member onto each non-global node where
     * that permission is applicable. After this, only permissions outside that set remain global.
     */
    private void mapGlobalPermissionsToConfigurationItems(Map<String, HashMultimap<Permission, String>> newStructure) {
        logger.info("Mapping old global permissions to configuration items.");
        HashMultimap<Permission, String> globalPermissions = newStructure.get(GLOBAL);
        // With no global grants a fresh empty multimap is used, so nothing is copied and the
        // removals below have no effect on the structure.
        if (globalPermissions == null) {
            globalPermissions = HashMultimap.create();
        }
        Set<String> nodes = Sets.filter(newStructure.keySet(), new Predicate<String>() {
            @Override
            public boolean apply(String node) {
                return !node.equals(GLOBAL);
            }
        });
        for (Permission permission : EX_GLOBAL_PERMISSIONS) {
            if (globalPermissions.containsKey(permission)) {
                for (String node : nodes) {
                    // Applicability is checked against the relative id, because the keys here are
                    // absolute paths or directory paths.
                    if (permission.isApplicableTo(JcrPathHelper.getIdFromAbsolutePath(node))) {
                        newStructure.get(node).putAll(permission, globalPermissions.get(permission));
                    }
                }
            }
            // Runs whether or not the permission was present, stripping every ex-global permission
            // from the global entry.
            globalPermissions.removeAll(permission);
        }
    }

    /**
     * Any node or directory under the applications root that grants EDIT_REPO also grants
     * IMPORT_REMOVE to the same principals.
     */
    private void addImportRemoveToApplications(Map<String, HashMultimap<Permission, String>> newStructure) {
        logger.info("Adding import#remove to Applications with repo#edit");
        for (Map.Entry<String, HashMultimap<Permission, String>> entry : Sets.filter(newStructure.entrySet(), new Predicate<Map.Entry<String, HashMultimap<Permission, String>>>() {
            @Override
            public boolean apply(Map.Entry<String, HashMultimap<Permission, String>> input) {
                // Matching is a prefix test on the relative id, so the root node itself and
                // everything beneath it qualify.
                boolean inApplications = JcrPathHelper.getIdFromAbsolutePath(input.getKey()).startsWith(ConfigurationItemRoot.APPLICATIONS.getRootNodeName());
                boolean hasEditRepo = input.getValue().containsKey(Permission.EDIT_REPO);
                return inApplications && hasEditRepo;
            }
        })) {
            // The principals are copied into a fixed set, so putAll does not read a live view of
            // the multimap it is writing into.
            HashSet<String> principals = Sets.newHashSet(entry.getValue().get(Permission.EDIT_REPO));
            logger.debug("Add import#remove to [{}] for principals [{}]", entry.getKey(), principals);
            entry.getValue().putAll(Permission.IMPORT_REMOVE, principals);
        }
    }

    /**
     * Clears ACLs on every node of the old structure, on the roots, on /tasks, on /$configuration
     * and on the repository root, which is then opened for reading by everyone.
     */
    private void clearAllAcls(Map<String, ListMultimap<Permission, String>> analyzed, RawRepository repository) throws RepositoryException {
        logger.info("Clearing out old permissions!");
        for (Map.Entry<String, ListMultimap<Permission, String>> entry : analyzed.entrySet()) {
            String node = entry.getKey();
            ListMultimap<Permission, String> permissions = entry.getValue();
            // GLOBAL has no node of its own; the repository root is handled by
            // clearRepositoryRoot.
            if (!node.equals(GLOBAL)) {
                clearNodeAcl(repository, node, permissions);
            }
        }
        clearRoots(repository);
        clearAcl("/tasks", getAccessControlManager(repository));
        clearAcl("/$configuration", getAccessControlManager(repository));
        clearRepositoryRoot(repository);
    }

    /**
     * Environments that carried a deploy or undeploy permission also had ACLs on their members and
     * dictionaries, which are cleared too.
     */
    private void clearNodeAcl(RawRepository repository, String id, ListMultimap<Permission, String> permissions) throws RepositoryException {
        clearAcl(id, getAccessControlManager(repository));
        for (Permission permission : permissions.keySet()) {
            // clearRelatedAcls runs once for each such permission on the node; clearing an already
            // empty ACL again changes nothing.
            if (hasRelatedAcls(permission)) {
                clearRelatedAcls(id, repository);
            }
        }
    }

    /**
     * The members and dictionaries properties hold node identifiers, which are resolved through
     * the session into paths whose ACLs are then cleared.
     */
    private void clearRelatedAcls(String envId, RawRepository repository) throws RepositoryException {
        logger.info("Clearing related ACL from [{}]", envId);
        // Fails with IllegalArgumentException unless the id contains the environments root name,
        // since only the deploy-type permissions trigger this method.
        Preconditions.checkArgument(envId.contains(ConfigurationItemRoot.ENVIRONMENTS.getRootNodeName()), "Only environments have a related ACL (%s)", envId);
        Node node = repository.read(envId);
        List<String> members = Lists.newArrayList();
        List<String> dictionaries = Lists.newArrayList();
        // A missing property leaves the list empty, so environments without members or
        // dictionaries need no special case.
        if (node.hasProperty("members")) {
            members = Lists.transform(Lists.newArrayList(node.getProperty("members").getValues()), VALUE_TO_STRING);
        }
        if (node.hasProperty("dictionaries")) {
            dictionaries = Lists.transform(Lists.newArrayList(node.getProperty("dictionaries").getValues()), VALUE_TO_STRING);
        }
        for (String member : members) {
            // Relies on the repository being a RawRepositoryImpl to reach the underlying JCR
            // session.
            String path = ((RawRepositoryImpl) repository).getSession().getNodeByIdentifier(member).getPath();
            logger.debug("Clearing ACL from member [{}] of environment [{}]", path, envId);
            clearAcl(path, getAccessControlManager(repository));
        }
        for (String dictionary : dictionaries) {
            String path = ((RawRepositoryImpl) repository).getSession().getNodeByIdentifier(dictionary).getPath();
            logger.debug("Clearing ACL from dictionary [{}] of environment [{}]", path, envId);
            clearAcl(path, getAccessControlManager(repository));
        }

    }

    /**
     * Creates each distinct directory once, then moves every mapped node under it, keeping the
     * node's last path segment.
     */
    private void createNewRepositoryStructure(Map<String, String> directories, RawRepository repository) throws RepositoryException {
        logger.info("Creating the new Repository structure.");
        String type = Type.valueOf(Directory.class).toString();
        // Several nodes can share one directory, so the values are de-duplicated before creation.
        for (String directory : Sets.newHashSet(directories.values())) {
            Node directoryNode = repository.create(directory);
            // An index other than 1 means a same-named sibling already existed; the new node is
            // removed and the upgrade stops with an IllegalStateException.
            if (directoryNode.getIndex() != 1) {
                directoryNode.remove();
                throw new IllegalStateException("The impossible has happened, you already have a node called [" + directory + "] in your repository. " +
                        "Please contact helpdesk@support.example");
            }
            // Marks the new node as a configuration item of the Directory type, referenceable and
            // versionable.
            directoryNode.addMixin("deployit:configurationItem");
            directoryNode.addMixin("{http://www.jcp.org/jcr/mix/1.0}referenceable");
            directoryNode.addMixin("{http://www.jcp.org/jcr/mix/1.0}versionable");
            directoryNode.setProperty("$configuration.item.type", type);
            logger.debug("Created a [{}] at [{}]", type, directory);
        }
        for (Map.Entry<String, String> entry : directories.entrySet()) {
            String from = entry.getKey();
            String to = entry.getValue();
            // E.g. "/Environments/dev" mapped to "/Environments/migration-dir-1" moves to
            // "/Environments/migration-dir-1/dev".
            String newLocation = PATH_JOINER.join(to, Iterables.getLast(PATH_SPLITTER.split(from)));
            logger.debug("Moving [{}] to new location [{}]", from, newLocation);
            ((RawRepositoryImpl) repository).getSession().move(from, newLocation);

        }
    }

    /**
     * Global permissions go back onto the security node; every other key, by now usually a
     * directory path, gets its permissions on that node.
     */
    private void writeNewPermissions(Map<String, HashMultimap<Permission, String>> existingPermissions, final List<Role> roles, RawRepository repository, Node securityNode) throws RepositoryException {
        logger.info("Writing the new permissions!");
        for (Map.Entry<String, HashMultimap<Permission, String>> entry : existingPermissions.entrySet()) {
            if (entry.getKey().equals(GLOBAL)) {
                logger.info("Writing global permissions.");
                writeNewPermissions(entry.getValue(), roles, securityNode);
            } else {
                writeNewNodePermissions(entry.getKey(), entry.getValue(), roles, repository);
            }
        }
    }

    /**
     * Reads the node at its post-move path, so this must run after createNewRepositoryStructure.
     */
    private void writeNewNodePermissions(String node, HashMultimap<Permission, String> permissions, final List<Role> roles, RawRepository repository) throws RepositoryException {
        logger.info("Writing new permissions for node [{}]", node);
        Node nodeToWriteTo = repository.read(node);
        writeNewPermissions(permissions, roles, nodeToWriteTo);
    }

    /**
     * Replaces principal names with role ids. E.g. READ granted to principals whose roles have ids
     * 1 and 2 is written as a property value of "1,2", in HashMultimap order.
     */
    private void writeNewPermissions(HashMultimap<Permission, String> permissions, final List<Role> roles, Node nodeToWriteTo) throws RepositoryException {
        // uniqueIndex requires distinct names; roles come from a set of principals, so each name
        // appears once.
        final Map<String, Role> roleLookup = Maps.uniqueIndex(roles, new Function<Role, String>() {
            @Override
            public String apply(Role input) {
                return input.getName();
            }
        });
        Map<String, Object> newPermissions = Maps.newHashMap();
        for (Map.Entry<Permission, Collection<String>> entry : permissions.asMap().entrySet()) {
            newPermissions.put(entry.getKey().getPermissionName(), PRINCIPAL_JOINER.join(Iterables.transform(entry.getValue(), new Function<String, Integer>() {
                @Override
                public Integer apply(String input) {
                    // Every principal here must have a role, which holds because roles were built
                    // from all principals of this same structure.
                    return roleLookup.get(input).getId();
                }
            })));
        }
        JcrUtils.writeMap(nodeToWriteTo, "securityPermissions", newPermissions);
    }

    /**
     * Assigns each principal the role of the same name, stored as name to id.
     */
    private void writeRoleAssignments(List<Role> roles, RawRepository repository) throws RepositoryException {
        logger.info("Writing initial role assignments");
        Node roleAssignments = repository.create("/$configuration/roleAssignments");
        for (Role role : roles) {
            roleAssignments.setProperty(role.getName(), role.getId().toString());
        }
    }

    /**
     * Ids start at 1 in the set's iteration order.
     */
    private List<Role> convertToRoles(Set<String> principals) {
        logger.info("Converting all principals to roles");
        final AtomicInteger counter = new AtomicInteger(1);
        // The lazy transform is copied into a list straight away, so the counter runs once per
        // principal and the ids stay fixed.
        return Lists.newArrayList(Iterables.transform(principals, new Function<String, Role>() {
            @Override
            public Role apply(String input) {
                Role role = new Role(counter.getAndIncrement(), input);
                logger.debug("Giving principal [{}] role id [{}]", input, role.getId());
                return role;
            }
        }));
    }

    /**
     * Stored as id to name, the reverse of the role assignments.
     */
    private void writeRoles(List<Role> roles, RawRepository repository) throws RepositoryException {
        logger.info("Writing new Roles");
        Node rolesNode = repository.create("/$configuration/roles");
        for (Role role : roles) {
            rolesNode.setProperty(role.getId().toString(), role.getName());
        }
    }

    /**
     * The union of all principals across all nodes and permissions, with duplicates removed by the
     * set.
     */
    private Set<String> gatherAllKnownPrincipals(Map<String, HashMultimap<Permission, String>> newPermissions) throws RepositoryException {
        logger.info("Extracting all known principals");
        Set<String> allPrincipals = Sets.newHashSet();
        for (Map.Entry<String, HashMultimap<Permission, String>> permissionStructure : newPermissions.entrySet()) {
            logger.info("Extracting known principals from [{}]", permissionStructure.getKey());
            for (Collection<String> principals : permissionStructure.getValue().asMap().values()) {
                allPrincipals.addAll(principals);
            }
        }
        return allPrincipals;
    }

    /**
     * Identifies the version this upgrade step targets.
     */
    @Override
    public Version upgradeVersion() {
        return Version.valueOf("deployit", "3.7.0");
    }

    private static boolean hasRelatedAcls(Permission permission) {
        return RELATED_ACL_PERMISSIONS.contains(permission);
    }

    /**
     * Decoding is lazy; an unreadable value throws UpgradeException when its element is read.
     */
    private static List<Tuple<Permission, String>> transformValuesToPermissions(Property property) throws RepositoryException {
        return Lists.transform(Lists.newArrayList(property.getValues()), new Function<Value, Tuple<Permission, String>>() {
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
     * Picks the first permission, in enum declaration order, whose name is a prefix of the string.
     * Throws a RuntimeException when no permission matches.
     */
    private static Tuple<Permission, String> decodePermissionString(String permissionWithNode) {
        for (Permission permission : Permission.values()) {
            if (permissionWithNode.startsWith(permission.getPermissionName())) {
                return decodePermissionString(permissionWithNode, permission);
            }
        }
        throw new RuntimeException("PermissionString " + permissionWithNode + " could not be decoded");
    }

    /**
     * Skips one separator character after the permission name. For a name of length 4, a string of
     * length 5 gives index 5, which is not below the length, so the grant is global.
     */
    private static Tuple<Permission, String> decodePermissionString(String permissionString, Permission permission) {
        int permissionNameLength = permission.getPermissionName().length();
        // add a one if we have node information (otherwise, we assume we have global permission)
        int indexOfNode = permissionNameLength + 1;
        if (indexOfNode >= permissionString.length()) {
            return new Tuple<Permission, String>(permission, GLOBAL);
        } else {
            // The rest is a node id with "$" standing for "/", e.g. "Environments$dev" becomes
            // "Environments/dev".
            String node = permissionString.substring(indexOfNode).replace("$", "/");
            return new Tuple<Permission, String>(permission, node);
        }
    }

    /**
     * Adds only what the source grants; nothing is added when the source lacks the permission.
     */
    private static void copyPermissions(Multimap<Permission, String> source, Multimap<Permission, String> target, Permission permission) {
        if (source.containsKey(permission)) {
            target.putAll(permission, source.get(permission));
        }
    }

    private static AccessControlManager getAccessControlManager(RawRepository repository) throws RepositoryException {
        return ((RawRepositoryImpl) repository).getSession().getAccessControlManager();
    }

    /**
     * Removes every entry from each Jackrabbit ACL on the node and then stores the emptied policy
     * back, without which the removals would not take effect.
     */
    private static void clearAcl(String node, AccessControlManager accessControlManager) throws RepositoryException {
        logger.info("Clearing ACL from [{}]", node);
        AccessControlPolicy[] policies = accessControlManager.getPolicies(node);
        for (AccessControlPolicy policy : policies) {
            if (policy instanceof JackrabbitAccessControlList) {
                JackrabbitAccessControlList ace = (JackrabbitAccessControlList) policy;
                for (AccessControlEntry entry : ace.getAccessControlEntries()) {
                    ace.removeAccessControlEntry(entry);
                }
                accessControlManager.setPolicy(node, policy);
            }
        }
    }

    /**
     * The roots are cleared separately because they need not appear in the old structure.
     */
    private static void clearRoots(RawRepository repository) throws RepositoryException {
        logger.info("Clearing ACL on Root nodes.");
        for (ConfigurationItemRoot root : EnumSet.complementOf(EnumSet.of(ConfigurationItemRoot.NESTED))) {
            clearAcl(JcrPathHelper.getAbsolutePathFromId(root.getRootNodeName()), getAccessControlManager(repository));
        }
    }

    private static void clearRepositoryRoot(RawRepository repository) throws RepositoryException {
        logger.info("Clearing the repository root...");
        clearAcl("/", getAccessControlManager(repository));
        // After clearing, the everyone principal gets jcr:read on the root.
        grantEveryoneReadAccess("/", getAccessControlManager(repository));
    }

    private static void grantEveryoneReadAccess(String node, AccessControlManager accessControlManager) throws RepositoryException {
        AccessControlPolicy[] policies = accessControlManager.getPolicies(node);
        for (AccessControlPolicy policy : policies) {
            if (policy instanceof JackrabbitAccessControlList) {
                JackrabbitAccessControlList ace = (JackrabbitAccessControlList) policy;
                Privilege privilege = accessControlManager.privilegeFromName(Privilege.JCR_READ);
                ace.addAccessControlEntry(EveryonePrincipal.getInstance(), new Privilege[]{privilege});
                accessControlManager.setPolicy("/", policy);
            }
        }
    }

    /**
     * The static functions above refer to this logger only when they are called, which is after
     * class initialisation has set it.
     */
    private static final Logger logger = LoggerFactory.getLogger(Deployit37Security.class);
}
