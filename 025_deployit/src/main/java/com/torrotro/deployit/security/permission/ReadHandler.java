/*
 * Applies the READ permission and the jcr:read privilege to each configuration item for a user and
 * action.
 */
package com.torrotro.deployit.security.permission;

import com.google.common.collect.Lists;

import java.util.List;

public class ReadHandler extends PermissionHandler {

	@Override
	protected void handle(String user, String onConfigurationItem, PermissionHandler.Action action) {
		permission(Permission.READ, user, onConfigurationItem, action);
		privileges(Lists.newArrayList("jcr:read"), user, onConfigurationItem, action);
	}

	@Override
	public void deny(String user, List<String> onConfigurationItems) {
		for (String onConfigurationItem : onConfigurationItems) {
			permission(Permission.READ, user, onConfigurationItem, Action.DENY);
			privileges(Lists.newArrayList("jcr:read"), user, onConfigurationItem, Action.DENY);
		}
	}

	@Override
	Permission getPermission() {
		return Permission.READ;
	}
}
