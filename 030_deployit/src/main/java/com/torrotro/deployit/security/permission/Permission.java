package com.torrotro.deployit.security.permission;

import com.google.common.base.Strings;
import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot;

/**
 * Enumeration of the permissions
 */
public enum Permission {
    /**
     * Permission to log in
     */
    LOGIN("login", PermissionHandler.Level.GLOBAL),
    /**
     * Permission to read an application, environment, or infrastructure node
     */
    READ("read", PermissionHandler.Level.CI, new ReadPermissionHandler()),
    /**
     * Permission to import an initial version of an application
     */
    IMPORT_INITIAL("import#initial", PermissionHandler.Level.CI, ConfigurationItemRoot.APPLICATIONS),
    /**
     * Permission to import an new version of an application
     */
    IMPORT_UPGRADE("import#upgrade", PermissionHandler.Level.CI, ConfigurationItemRoot.APPLICATIONS),
    /**
     * Permission to remove an application
     */
    IMPORT_REMOVE("import#remove", PermissionHandler.Level.CI, ConfigurationItemRoot.APPLICATIONS),
    /**
     * Permission to deploy an initial version of an application
     */
    DEPLOY_INITIAL("deploy#initial", PermissionHandler.Level.CI, ConfigurationItemRoot.ENVIRONMENTS),
    /**
     * Permission to deploy a new version of an application
     */
    DEPLOY_UPGRADE("deploy#upgrade", PermissionHandler.Level.CI, ConfigurationItemRoot.ENVIRONMENTS),


    /**
     * Permission to run discovery
     */
    DISCOVERY("discovery", PermissionHandler.Level.GLOBAL),

    /**
     * Permission to undeploy an application
     */
    UNDEPLOY("deploy#undeploy", PermissionHandler.Level.CI, ConfigurationItemRoot.ENVIRONMENTS),

    /**
     * Permission to edit a repository artifact
     */
    EDIT_REPO("repo#edit", PermissionHandler.Level.CI),

    /**
     * Permission to edit global security settings
     */
    EDIT_SECURITY("security#edit", PermissionHandler.Level.GLOBAL),

    /**
     * Permission to move a step inside a deployment task
     */
    TASK_MOVESTEP("task#move_step", PermissionHandler.Level.CI, ConfigurationItemRoot.ENVIRONMENTS),

    /**
     * Permission to skip a step inside a deployment task
     */
    TASK_SKIPSTEP("task#skip_step", PermissionHandler.Level.CI, ConfigurationItemRoot.ENVIRONMENTS),

    /**
     * Permission to assign a task to someone
     */
    TASK_ASSIGN("task#assign", PermissionHandler.Level.GLOBAL),

    /**
     * Permission to execute a task of a configuration item ad-hoc
     */
    CONTROLTASK_EXECUTE("controltask#execute", PermissionHandler.Level.GLOBAL),

    /**
     * Permission to manage the system
     */
    ADMIN("admin", PermissionHandler.Level.GLOBAL);


    private PermissionHandler permissionHandler;

    private String permissionName;

    private PermissionHandler.Level level;

    private ConfigurationItemRoot root;

    /**
     * Each constant built here gets its own PermissionHandler bound to itself. Its root stays
     * null, so a CI-level constant such as EDIT_REPO applies to any non-empty id.
     */
    Permission(String permissionName, PermissionHandler.Level level) {
        this.permissionName = permissionName;
        this.level = level;
        this.permissionHandler = new PermissionHandler(this);
    }

    /**
     * Only READ uses this constructor, to supply a ReadPermissionHandler. Its root stays null.
     */
    Permission(String permissionName, PermissionHandler.Level level, PermissionHandler permissionHandler) {
        this.permissionName = permissionName;
        this.level = level;
        this.permissionHandler = permissionHandler;
    }

    /**
     * Chains to the two-argument constructor, so these constants also get a plain
     * PermissionHandler. The root limits which ids isApplicableTo accepts.
     */
    Permission(String permissionName, PermissionHandler.Level level, ConfigurationItemRoot root) {
        this(permissionName, level);
        this.root = root;
    }

    /**
     * Matches on the permission name such as "deploy#upgrade", not on the constant name. Returns
     * null when nothing matches, including for a null name.
     */
    public static Permission find(String name) {
        for (Permission permission: Permission.values()) {
            if (permission.permissionName.equals(name)) {
                return permission;
            }
        }
        return null;
    }

    public PermissionHandler getPermissionHandler() {
        return permissionHandler;
    }

    public String getPermissionName() {
        return permissionName;
    }

    public PermissionHandler.Level getLevel() {
        return level;
    }

    public ConfigurationItemRoot getRoot() {
        return root;
    }

    /**
     * A null id is treated as empty. GLOBAL applies only without an id, CI only with one, and BOTH
     * applies either way. A non-empty id must also start with the root node name when a root is
     * set, so IMPORT_INITIAL accepts only ids under the applications root.
     */
    public boolean isApplicableTo(String id) {
        final String safeId = Strings.nullToEmpty(id);
        if (level == PermissionHandler.Level.GLOBAL && safeId.isEmpty()) {
            return true;
        }
        if (level == PermissionHandler.Level.BOTH && safeId.isEmpty()) {
            return true;
        }
        if (level == PermissionHandler.Level.CI && safeId.isEmpty()) {
            return false;
        }
        // we know safeId is non-empty at this point
        if (level != PermissionHandler.Level.BOTH && level != PermissionHandler.Level.CI) {
            // A GLOBAL permission given a non-empty id ends here, so it never applies to a
            // specific CI.
            return false;
        }
        if (root == null) {
            return true;
        }
        // This is a plain string prefix test against the root node name.
        return safeId.startsWith(root.getRootNodeName());
    }
}
