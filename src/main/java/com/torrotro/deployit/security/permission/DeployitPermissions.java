/*
 * Declares permission constants, each registered by name in Permission's registry when the class
 * initialises. Calling the empty init forces that initialisation, so these names can be found by
 * name before any constant is touched.
 */
package com.torrotro.deployit.security.permission;

import static com.torrotro.deployit.security.permission.Permission.definePermission;
import static com.torrotro.deployit.security.permission.PermissionHandler.Level.CI;
import static com.torrotro.deployit.security.permission.PermissionHandler.Level.GLOBAL;

/** The permissions of deploying, importing and running tasks, beside PlatformPermissions. */
public final class DeployitPermissions {
    private DeployitPermissions() {
    }

    /**
     * CI-level permissions apply only to CI ids, never to the empty or "global" id.
     */
    public static final Permission IMPORT_INITIAL = definePermission("import#initial", CI);
    public static final Permission IMPORT_UPGRADE = definePermission("import#upgrade", CI);
    public static final Permission IMPORT_REMOVE = definePermission("import#remove", CI);
    public static final Permission DEPLOY_INITIAL = definePermission("deploy#initial", CI);
    public static final Permission DEPLOY_UPGRADE = definePermission("deploy#upgrade", CI);
    public static final Permission UNDEPLOY = definePermission("deploy#undeploy", CI);
    public static final Permission TASK_MOVESTEP = definePermission("task#move_step", CI);
    public static final Permission TASK_SKIPSTEP = definePermission("task#skip_step", CI);
    public static final Permission TASK_PREVIEWSTEP = definePermission("task#preview_step", CI);
    /**
     * GLOBAL-level permissions apply only to the empty, null or "global" id.
     */
    public static final Permission DISCOVERY = definePermission("discovery", GLOBAL);
    public static final Permission TASK_ASSIGN = definePermission("task#assign", GLOBAL);
    public static final Permission TASK_TAKEOVER = definePermission("task#takeover", GLOBAL);
    public static final Permission TASK_VIEW = definePermission("task#view", GLOBAL);
    public static final Permission CONTROLTASK_EXECUTE = definePermission("controltask#execute", GLOBAL);
    public static final Permission GENERATE_DEPLOY_FILE = definePermission("deployfile#generate", GLOBAL);
    public static final Permission GENERATE_DSL = definePermission("dsl#generate", GLOBAL);
    /**
     * This reuses the platform constant rather than defining it again, since a second
     * definePermission with the same name throws IllegalStateException.
     */
    public static final Permission REPORT_VIEW = PlatformPermissions.REPORT_VIEW;

    /**
     * An empty body is enough, because calling a static method initialises the class and so runs
     * every definePermission above.
     */
    public static void init() {
    }
}
