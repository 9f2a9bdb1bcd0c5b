/*
 * Exposes security administration over REST. It reads and writes the permissions that roles hold
 * on a node or globally, reads and writes role assignments, lists roles, and checks or lists a
 * caller's permissions. The editing and assignment calls first require EDIT_SECURITY. They then
 * convert between DTOs and the security model with dtoReader and dtoWriter and delegate to
 * roleService, permissionEditor or permissionLister.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.collect.Multimap;
import com.torrotro.deployit.core.api.SecurityProxy;
import com.torrotro.deployit.core.api.dto.PrincipalPermissions;
import com.torrotro.deployit.core.api.dto.RoleAssignment;
import com.torrotro.deployit.core.api.dto.RoleAssignments;
import com.torrotro.deployit.core.api.dto.RolePermission;
import com.torrotro.deployit.core.api.dto.RolePermissions;
import com.torrotro.deployit.core.api.dto.Roles;
import com.torrotro.deployit.core.api.resteasy.http.tunnel.ResponseFactory;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.exception.DeployitException;
import com.torrotro.deployit.exception.HttpResponseCodeResult;
import com.torrotro.deployit.security.PermissionEditor;
import com.torrotro.deployit.security.PermissionLister;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.deployit.security.permission.Permission;

import java.util.List;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;

@Controller
public class SecurityResource extends AbstractSecuredResource implements SecurityProxy {

	private static final Logger logger = LoggerFactory.getLogger(SecurityResource.class);

	@Autowired
	private RoleService roleService;
	@Autowired
	private PermissionEditor permissionEditor;
	@Autowired
	private PermissionLister permissionLister;
	@Autowired
	private DtoWriter dtoWriter;
	@Autowired
	private DtoReader dtoReader;

	@Override
	public Response logout() {
		// Logout only answers 200. Nothing is cleared in this method.
		return ResponseFactory.ok().build();
	}

	@Override
	public Response getGrantedPermissions(String id) {
		checkPermission(Permission.EDIT_SECURITY);

		// The literal "global" selects the global permission set, which permissionEditor addresses
		// with an empty id. Any other id is passed unchanged. id must not be null, because equals
		// is called on it.
		if (id.equals("global")) {
			logger.debug("Requested global permissions.");
			id = "";
		}

		// The multimap can hold several permissions per role. dtoWriter flattens it into the
		// RolePermission list of the response.
		Multimap<Role, Permission> rolePermissionMultimap = permissionEditor.readPermissions(id);
		List<RolePermission> rolePermissions = dtoWriter.writeRolePermissions(rolePermissionMultimap);
		return ResponseFactory.ok(new RolePermissions(rolePermissions)).build();
	}

	@Override
	public Response writeGrantedPermissions(String id, RolePermissions permissions) {
		checkPermission(Permission.EDIT_SECURITY);

		if (id.equals("global")) {
			logger.debug("Writing global permissions");
			id = "";
		}

		// All known roles are read so that dtoReader can resolve the roles named in the request
		// against them.
		List<Role> roles = roleService.readRoles();
		Multimap<Role, Permission> multimap = dtoReader.readRolePermissions(permissions, roles);
		permissionEditor.editPermissions(id, multimap);
		return ResponseFactory.ok().build();
	}

	@Override
	public Response getRoleAssignments() {
		checkPermission(Permission.EDIT_SECURITY);

		// Role assignments are logged at debug level both before and after conversion, so
		// mismatches between the service data and the response can be traced.
		List<Role> roles = roleService.readRoleAssignments();
		logger.debug("RoleService delivered roles: {}", roles);

		List<RoleAssignment> assignments = dtoWriter.writeRoleAssignments(roles);
		logger.debug("Going to return the following roles: {}", assignments);

		return ResponseFactory.ok(new RoleAssignments(assignments)).build();
	}

	@Override
	public Response writeRoleAssignments(RoleAssignments assignments) {
		checkPermission(Permission.EDIT_SECURITY);

		logger.debug("Got the following roles: {}", assignments);
		List<Role> roles = dtoReader.readRoleAssignments(assignments);

		logger.debug("Going to write the following role assignments: {}", roles);
		roleService.writeRoleAssignments(roles);

		return ResponseFactory.ok().build();
	}

	@Override
	public Response getRoles() {
		// Listing roles needs no permission check.
		List<Role> roles = roleService.readRoles();
		return ResponseFactory.ok(new Roles(dtoWriter.writeRoles(roles))).build();
	}

	@Override
	public Response hasPermission(String permission, String id) {
		// The name is looked up first. An unknown name raises UnknownPermissionException before
		// any check is made, and a passed check answers 200 with no body.
		checkPermission(getPermission(permission), id);
		return ResponseFactory.ok().build();
	}

	public Response retrievePermissions(String roleName) {
		// A caller whose authenticated name equals roleName can list those permissions without
		// EDIT_SECURITY. Any other name needs EDIT_SECURITY. The comparison is exact and
		// case-sensitive.
		if (!roleName.equals(Permissions.getAuthentication().getName())) {
			checkPermission(Permission.EDIT_SECURITY);
		}
		Role role = roleService.getRoleForRoleName(roleName);
		Multimap<String, String> grantedPermissions = permissionLister.listPermissions(role);
		PrincipalPermissions entity = new PrincipalPermissions(roleName, grantedPermissions);
		return ResponseFactory.ok(entity).build();
	}

	public Response retrievePermissionsForCurrentUser() {
		Authentication authentication = Permissions.getAuthentication();
		// Permissions are gathered over every role returned for the authentication, and the result
		// is named after the authenticated principal.
		List<Role> roles = roleService.getRolesFor(authentication);
		Multimap<String, String> grantedPermissions = permissionLister.listPermissions(roles);
		PrincipalPermissions entity = new PrincipalPermissions(authentication.getName(), grantedPermissions);
		return ResponseFactory.ok(entity).build();
	}

	private Permission getPermission(String permissionName) {
		Permission permission = Permission.find(permissionName);
		if (permission == null) {
			throw new UnknownPermissionException(permissionName);
		}
		return permission;
	}

	/**
	 * The annotation sets status code 400, so an unknown permission name is reported as a client
	 * error.
	 */
	@HttpResponseCodeResult(statusCode = 400)
	public static class UnknownPermissionException extends DeployitException {
		public UnknownPermissionException(String permission) {
			super("Permission %s does not exist.", permission);
		}
	}

}
