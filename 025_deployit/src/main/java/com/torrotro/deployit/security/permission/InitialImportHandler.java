/*
 * Applies the IMPORT_INITIAL permission for a user and action, together with the
 * ADD_CHILD_NODES_PRIVILEGES list on the Applications node.
 */
package com.torrotro.deployit.security.permission;

public class InitialImportHandler extends PermissionHandler {

	@Override
	protected void handle(String user, PermissionHandler.Action action) {
		permission(Permission.IMPORT_INITIAL, user, action);
		privileges(ADD_CHILD_NODES_PRIVILEGES, user, "Applications", action);
	}

	@Override
	Permission getPermission() {
		return Permission.IMPORT_INITIAL;
	}
}
