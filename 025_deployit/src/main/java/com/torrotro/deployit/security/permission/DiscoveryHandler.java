/*
 * Applies the DISCOVERY permission for a user and action, plus the ADD_CHILD_NODES_PRIVILEGES list
 * on the Infrastructure node.
 */
package com.torrotro.deployit.security.permission;

public class DiscoveryHandler extends PermissionHandler {

	@Override
	public void handle(String user, PermissionHandler.Action action) {
		permission(Permission.DISCOVERY, user, action);
		privileges(ADD_CHILD_NODES_PRIVILEGES, user, "Infrastructure", action);
	}

	@Override
	Permission getPermission() {
		return Permission.DISCOVERY;
	}
}
