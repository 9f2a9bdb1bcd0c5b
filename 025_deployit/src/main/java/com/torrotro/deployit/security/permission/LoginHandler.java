/*
 * Permission handler for LOGIN: handle passes LOGIN with the user and action to permission.
 */
package com.torrotro.deployit.security.permission;

public class LoginHandler extends PermissionHandler {

	@Override
	protected void handle(String user, Action action) {
		permission(Permission.LOGIN, user, action);
	}

	@Override
	Permission getPermission() {
		return Permission.LOGIN;
	}
}
