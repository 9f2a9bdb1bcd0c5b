/*
 * Serves role administration: listing roles, reading and writing per-role permissions for an id,
 * and reading and writing role-to-principal assignments. Every operation except list first checks
 * EDIT_SECURITY through the inherited checkPermission. DtoWriter turns domain roles and maps into
 * API DTOs, and DtoReader turns DTOs back into domain objects. Each write stores its change
 * through PermissionEditor or RoleService and then publishes an event on EventBusHolder that
 * summarises the change as "role => values" strings.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.core.api.InternalSecurityProxy;
import com.torrotro.deployit.core.api.dto.RolePermissions;
import com.torrotro.deployit.core.api.dto.RolePrincipals;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.engine.api.security.Role;
import com.torrotro.deployit.engine.spi.event.RolePermissionsChangedEvent;
import com.torrotro.deployit.engine.spi.event.RolePrincipalsChangedEvent;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;
import com.torrotro.deployit.event.EventBusHolder;
import com.torrotro.deployit.security.PermissionEditor;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.security.permission.PlatformPermissions;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class SecurityResource extends AbstractSecuredResource implements InternalSecurityProxy {

    private static final Logger logger = LoggerFactory.getLogger(SecurityResource.class);

    @Autowired
    private RoleService roleService;

    @Autowired
    private PermissionEditor permissionEditor;

    /**
     * Both converters are created per resource instance rather than injected.
     */
    private DtoWriter dtoWriter = new DtoWriter();
    private DtoReader dtoReader = new DtoReader();

    @Override
    public List<Role> list() {
        // Unlike the other operations here, listing roles checks no permission.
        return dtoWriter.writeRoles((roleService.getRoles()));
    }

    @Override
    public List<RolePermissions> readRolePermissions(final String id) {
        checkPermission(PlatformPermissions.EDIT_SECURITY);

        // The result maps each role to the set of permissions it holds for the given id.
        Map<com.torrotro.deployit.security.Role, Set<Permission>> rolePermissionMultimap = permissionEditor.readPermissions(id);
        List<RolePermissions> rolePermissions = dtoWriter.writeRolePermissions(rolePermissionMultimap);

        return rolePermissions;
    }

    @Override
    public void writeRolePermissions(final String id, final List<RolePermissions> permissions) {
        checkPermission(PlatformPermissions.EDIT_SECURITY);

        // The current roles are handed to dtoReader together with the DTOs, and it builds the
        // role-to-permissions map from both.
        List<com.torrotro.deployit.security.Role> roles = roleService.getRoles();
        Map<com.torrotro.deployit.security.Role, Set<Permission>> multimap = dtoReader.readRolePermissions(permissions, roles);
        permissionEditor.editPermissions(id, multimap);
        // The event fires only after editPermissions returns, so if that call throws, nothing is
        // published.
        fireRolePermissionsChangedEvent(id, permissions);
    }

    /**
     * Builds one string per DTO; for a role named deployer whose permissions render as "[read]",
     * the entry is "deployer => [read]". The text after the arrow is whatever getPermissions()
     * produces as a string.
     */
    private static void fireRolePermissionsChangedEvent(String id, List<RolePermissions> permissions) {
        final List<String> collect = permissions.stream()
                // List permissions for each role as string: "<role> => <permissions>"
                .map(p -> p.getRole().getName() + " => " + p.getPermissions())
                .collect(Collectors.toList());
        EventBusHolder.publish(new RolePermissionsChangedEvent(id, collect));
    }

    // --- role assignments ---
    @Override
    public List<RolePrincipals> readRolePrincipals() {
        checkPermission(PlatformPermissions.EDIT_SECURITY);

        List<com.torrotro.deployit.security.Role> multimap = roleService.readRoleAssignments();
        logger.debug("RoleService delivered roles: {}", multimap);

        List<RolePrincipals> assignments = dtoWriter.writeRoleAssignments(multimap);
        logger.debug("Going to return the following roles: {}", assignments);

        return assignments;
    }

    @Override
    public void writeRolePrincipals(final List<RolePrincipals> rolePrincipals) {
        checkPermission(PlatformPermissions.EDIT_SECURITY);

        logger.debug("Got the following roles: {}", rolePrincipals);

        // The DTOs are converted into domain roles before RoleService stores them.
        List<com.torrotro.deployit.security.Role> roles = dtoReader.readRoleAssignments(rolePrincipals);
        logger.debug("Going to write the following role assignments: {}", roles);
        roleService.writeRoleAssignments(roles);
        // Published only once writeRoleAssignments has returned; an exception from the store skips
        // the event.
        fireRolePrincipalsChangedEvent(rolePrincipals);
    }

    private static void fireRolePrincipalsChangedEvent(final List<RolePrincipals> rolePrincipals) {
        EventBusHolder.publish(new RolePrincipalsChangedEvent(rolePrincipals.stream()
                // List principals for each role as string: "<role> => <principals>"
                .map(rp -> rp.getRole().getName() + " => " + rp.getPrincipals())
                .collect(Collectors.toList())));
    }

    /**
     * The annotation maps this failure to HTTP 400. The constructor passes the permission name as
     * the argument for the message template.
     */
    @HttpResponseCodeResult(statusCode = 400)
    public static class UnknownPermissionException extends DeployitException {
        public UnknownPermissionException(String permission) {
            super("Permission %s does not exist.", permission);
        }
    }
}
