/*
 * Grants or revokes the global login permission together with JCR read access. It first sets
 * transitive read on the node passed as an empty path. For each listed root node it then writes a
 * transitive read entry (deny on grant, revoke otherwise) and a non-transitive read entry with the
 * original action. Only the no-node form of handle is overridden, so login requests naming nodes
 * reach the base class error.
 */
package com.torrotro.deployit.security.permission;

import static com.google.common.collect.Lists.newArrayList;

public class LoginHandler extends PermissionHandler {

    @Override
    protected void handle(String user, Action action) {
        permission(Permission.LOGIN, user, action);
        privileges(newArrayList(JCR_READ), user, "", action);
        // On grant, read access below the root nodes is denied; the root nodes themselves get non-transitive read access.
        Action rootAction = action == Action.GRANT
                ? Action.DENY
                : Action.REVOKE;
        privileges(newArrayList(JCR_READ), user, newArrayList("Environments", "Applications", "Infrastructure", "tasks", "Archetypes"),
                rootAction);
        limitedPrivileges(newArrayList(JCR_READ), user, newArrayList("Environments", "Applications", "Infrastructure", "tasks", "Archetypes"),
                action);
    }

    @Override
    Permission getPermission() {return Permission.LOGIN;}
}
