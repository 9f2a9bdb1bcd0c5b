/*
 * Applies only the permission a subclass returns from getPermission to the given user and action;
 * handle is final.
 */
package com.torrotro.deployit.security.permission;

public abstract class GlobalPermissionHandler extends PermissionHandler {

	@Override
	protected final void handle(String user, PermissionHandler.Action action) {
		permission(getPermission(), user, action);
	}


}
