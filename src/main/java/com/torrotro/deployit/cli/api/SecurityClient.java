/*
 * Exposes user, role and permission management to the command line as an object named "security",
 * built on the user, security, server and reference-data proxies. Login and logout act on the
 * authentication held statically by Cli, and login checks new credentials with a server info
 * request. Permission and role changes follow a read-modify-write cycle: the current permissions
 * or role assignments are fetched, changed in memory and written back whole. Grant and revoke on
 * configuration items strip trailing slashes from each id and repeat that cycle once per item.
 */
package com.torrotro.deployit.cli.api;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.torrotro.deployit.cli.Cli;
import com.torrotro.deployit.cli.CliObject;
import com.torrotro.deployit.cli.help.ClassHelp;
import com.torrotro.deployit.cli.help.MethodHelp;
import com.torrotro.deployit.cli.help.ParameterHelp;
import com.torrotro.deployit.cli.rest.ResponseExtractor;
import com.torrotro.deployit.core.api.ReferenceDataProxy;
import com.torrotro.deployit.core.api.SecurityProxy;
import com.torrotro.deployit.core.api.ServerProxy;
import com.torrotro.deployit.core.api.UserProxy;
import com.torrotro.deployit.core.api.dto.Permission;
import com.torrotro.deployit.core.api.dto.Permissions;
import com.torrotro.deployit.core.api.dto.PrincipalPermissions;
import com.torrotro.deployit.core.api.dto.Role;
import com.torrotro.deployit.core.api.dto.RoleAssignment;
import com.torrotro.deployit.core.api.dto.RoleAssignments;
import com.torrotro.deployit.core.api.dto.RolePermissions;
import com.torrotro.deployit.core.api.dto.Roles;
import com.torrotro.deployit.core.api.dto.User;

import java.net.HttpURLConnection;
import java.util.List;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@CliObject(name = "security")
@ClassHelp(description = "Access to the security settings of Deployit.")
public class SecurityClient extends DocumentedObject {
    private static final Logger logger = LoggerFactory.getLogger(SecurityClient.class);

    /**
     * Leaves all four proxies null; only the Proxies constructor gives an instance whose methods
     * other than logout can reach the server.
     */
    public SecurityClient() {
        userProxy = null;
        securityProxy = null;
        serverProxy = null;
        referenceDataProxy = null;
    }

    public SecurityClient(final Proxies proxies) {
        this.userProxy = proxies.getUser();
        this.securityProxy = proxies.getSecurity();
        this.serverProxy = proxies.getServer();
        this.referenceDataProxy = proxies.getReferenceData();
    }

    @MethodHelp(description = "Logout the currently logged in user, can only perform further actions after a login")
    public void logout()  {
        // Acts on the static authentication from Cli rather than on this client's proxies, so the
        // session is process-wide state, not per instance.
        Cli.getAuthentication().logout();
    }

    @MethodHelp(description = "Login a user", //
            parameters = { //
            @ParameterHelp(name = "username", description = "The username"),
                    @ParameterHelp(name = "password", description = "The password") })
    public void login(String username, String password) {
        logger.info("Logging in as {}", username);

        // The credentials are set first and then tested with a server info request, since the code
        // does not treat loginAs alone as proof that they work.
        Cli.getAuthentication().loginAs(username, password);
        Response info = serverProxy.getInfo();
        // Any status above 200 counts as a failure: a 401, for example, is greater than 200 and
        // leads to logout and an exception, and other 2xx codes such as 204 take the same path.
        if (info.getStatus() > HttpURLConnection.HTTP_OK) {
            // logout of the previous session because of wrong credentials given by user
            Cli.getAuthentication().logout();
            // The IllegalStateException carries the rejected username, and a calling script stops
            // here unless it catches it.
            throw new IllegalStateException("You're not authorized with these credentials. (" + username + ")");
        }
    }

    @MethodHelp(description = "Create a user with the specified name and password", //
            returns = "The created user",
            parameters = { @ParameterHelp(name = "username", description = "The username"),
                       @ParameterHelp(name = "password", description = "The password")
                    })
    public User createUser(String username, String password) {
        // The two-argument form always creates a user without admin rights.
        return createUser(username, password, false);
    }

    public User createUser(String username, String password, boolean admin) {
        // The password is set apart from the constructor, and the username is passed both as the
        // request key and inside the User body.
        User user = new User(username, admin);
        user.setPassword(password);
        Response response = userProxy.create(username, user);
        return new ResponseExtractor(response).<User>getEntity();
    }

    @MethodHelp(description = "Read a user so that he/she can be modified.", //
            parameters = @ParameterHelp(name = "username", description = "The username of the user to read"),
            returns = "The read user")
    public User readUser(String username) {
        Response response = userProxy.read(username);
        return new ResponseExtractor(response).<User>getEntity();
    }

    @MethodHelp(description = "Modify the (password of) the user.", //
            parameters = @ParameterHelp(name = "user", description = "The updated user object."))
    public void modifyUser(User user) {
        // The user's own username picks the account, and the call goes to modifyPassword, so the
        // update goes through the password endpoint whatever else the object holds.
        Response response = userProxy.modifyPassword(user.getUsername(), user);
        // The reply is wrapped without reading an entity, so any handling of it is left to
        // ResponseExtractor's constructor and nothing is returned.
        new ResponseExtractor(response);
    }


    @MethodHelp(description = "Delete a user.", //
            parameters = @ParameterHelp(name = "username", description = "the username of the user to be deleted"))
    public void deleteUser(String username) {
        Response response = userProxy.delete(username);
        new ResponseExtractor(response);
    }

    @MethodHelp(description = "Grant a permission to a role", //
            parameters = { @ParameterHelp(name = "permission", description = "The permission to grant"),
                           @ParameterHelp(name = "roleName", description = "The role") })
    public void grant(String permission, String roleName) {
        // "global" is the target for permissions not tied to configuration items; it takes the
        // place of a CI id in doGrant.
        doGrant(permission, roleName, "global");
    }

    @MethodHelp(description = "Grant a permission to a role on a group of configuration items", //
            parameters = { @ParameterHelp(name = "permission", description = "The permission to grant"),
                           @ParameterHelp(name = "roleName", description = "The role"),
                           @ParameterHelp(name = "configurationItems", description = "A list of configuration items to which the permission should apply") })
    public void grant(String permission, String roleName, List<String> configurationItems) {
        // Each trimmed CI id gets its own read-modify-write round trip, so the list is not applied
        // as one unit: if a later item throws, grants already written for earlier items stay in
        // place.
        for (String configurationItem : removeTrailingSlashes(configurationItems)) {
            doGrant(permission, roleName, configurationItem);
        }
    }

    @MethodHelp(description = "Revoke a permission from a role", //
            parameters = { @ParameterHelp(name = "permission", description = "The permission to revoke"),
                           @ParameterHelp(name = "roleName", description = "The role") })
    public void revoke(String permission, String roleName) {
        // Uses the same "global" target as the matching grant.
        doRevoke(permission, roleName, "global");
    }

    @MethodHelp(description = "Revoke a permission from a role on a group of configuration items", //
            parameters = { @ParameterHelp(name = "permission", description = "The permission to grant"),
                           @ParameterHelp(name = "roleName", description = "The role"),
                           @ParameterHelp(name = "configurationItems", description = "A list of configuration items from which the permission should be removed") })
    public void revoke(String permission, String roleName, List<String> configurationItems) {
        // Mirrors grant: one independent revoke round trip per trimmed id.
        for (String configurationItem : removeTrailingSlashes(configurationItems)) {
            doRevoke(permission, roleName, configurationItem);
        }
    }

    /**
     * Reads the full permission set for the target, changes only the entry for roleName, then
     * writes the whole set back; other roles' entries are sent back as they were received.
     */
    private void doGrant(String permission, String roleName, String target) {
        RolePermissions permissions = new ResponseExtractor(securityProxy.getGrantedPermissions(target)).<RolePermissions>getEntity();
        permissions.get(roleName).grant(permission);
        new ResponseExtractor(securityProxy.writeGrantedPermissions(target, permissions));
    }

    /**
     * Same cycle as doGrant, but calls revoke on the role's entry.
     */
    private void doRevoke(String permission, String roleName, String target) {
        RolePermissions permissionsList = new ResponseExtractor(securityProxy.getGrantedPermissions(target)).<RolePermissions>getEntity();
        permissionsList.get(roleName).revoke(permission);
        new ResponseExtractor(securityProxy.writeGrantedPermissions(target, permissionsList));
    }

    @MethodHelp(description = "Check whether a permission is granted to the logged in user on an id.", //
            returns = "A permissions object containing the user's or group's granted permissions", //
            parameters = { @ParameterHelp(name = "permission", description = "The permission to check"),
                         @ParameterHelp(name = "principal", description = "The user or group whose permissions are to be retrieved") })
    public boolean hasPermission(String permission, String principal) {
        // Success is inferred only from the call completing, since the body is never read. Any
        // exception from the proxy call or the extractor becomes false, so an error unrelated to
        // permissions also reads as "not granted".
        try {
            new ResponseExtractor(securityProxy.hasPermission(permission, principal));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @MethodHelp(description = "Get permissions granted to a user or group", //
                returns = "A permissions object containing the user's or group's granted permissions", //
                parameters = @ParameterHelp(name = "principal", description = "The user or group whose permissions are to be retrieved") )
    public PrincipalPermissions getPermissions(String principal) {
        return new ResponseExtractor(securityProxy.retrievePermissions(principal)).<PrincipalPermissions>getEntity();
    }

    @MethodHelp(description = "Get permissions granted to the currently logged in user")
    public PrincipalPermissions getPermissions() {
        // The current user's name comes from the static Cli authentication, so the result is for
        // whoever is logged in at call time.
        return getPermissions(Cli.getAuthentication().getUserName());
    }

    @MethodHelp(description = "List all the permissions available in Deployit")
    public void printPermissions() {
        // Prints one permission name per line after a header; the list is not returned, so scripts
        // cannot use it directly.
        Permissions permissions = new ResponseExtractor(referenceDataProxy.permissionList()).<Permissions>getEntity();
        System.out.println("Available permissions are:"); 
        for (Permission permission : permissions.getPermissions()) {
            System.out.println(permission.getPermissionName());
        }
    }

    @MethodHelp(description = "Create or update a role with assigned principals.", //
                parameters = { @ParameterHelp(name = "roleName", description = "The role name"), 
                               @ParameterHelp(name = "principals", description = "The assigned principals")})
    public void assignRole(String roleName, List<String> principals) {
        // The whole assignment set is fetched, changed for one role in memory and written back in
        // one request, so other roles' assignments are sent back unchanged in the same write.
        RoleAssignments assignments = new ResponseExtractor(securityProxy.getRoleAssignments()).<RoleAssignments>getEntity();
        assignments.assignRole(roleName, principals);
        new ResponseExtractor(securityProxy.writeRoleAssignments(assignments));
    }
    
    @MethodHelp(description = "Remove a role.", //
                parameters =  @ParameterHelp(name = "roleName", description = "The role name"))
    public void removeRole(String roleName) {
        // Same full read-modify-write as assignRole, dropping the named role before the write.
        RoleAssignments assignments = new ResponseExtractor(securityProxy.getRoleAssignments()).<RoleAssignments>getEntity();
        assignments.removeRole(roleName);
        new ResponseExtractor(securityProxy.writeRoleAssignments(assignments));
    }
       
    @MethodHelp(description = "Get all existing roles in Deployit.", //
                returns = "The list of role names")
    public List<String> getRoleNames() {
        Roles roles = new ResponseExtractor(securityProxy.getRoles()).<Roles>getEntity();
        // Copying out of the lazy transform view gives a list of names that no longer depends on
        // the Roles entity.
        return Lists.newArrayList(
            Lists.transform(roles.getRoles(), new Function<Role, String>() {
                @Override
                public String apply(Role role) {
                    return role.getName();
                }
            })
        );
    }
    
    public void renameRole(String oldName, String newName) {
        RoleAssignments assignments = new ResponseExtractor(securityProxy.getRoleAssignments()).<RoleAssignments>getEntity();
        // Only the first assignment whose role name equals oldName is renamed, and the loop stops
        // there; if none matches, the unchanged set is still written back.
        for (RoleAssignment assignment : assignments.getAssignments()) {
            if (assignment.getRole().getName().equals(oldName)) {
                assignment.getRole().setName(newName);
                break;
            }
        }
        new ResponseExtractor(securityProxy.writeRoleAssignments(assignments));
    }
    
    @MethodHelp(description = "Get the principals assigned to a specific role.", //
            parameters = @ParameterHelp(name = "roleName", description = "The role name"),
            returns = "A list of principals assigned to the role")
    public List<String> getRoleAssignments(String roleName) {
        RoleAssignments assignments = new ResponseExtractor(securityProxy.getRoleAssignments()).<RoleAssignments>getEntity();
        for (RoleAssignment assignment : assignments.getAssignments()) {
            // This is an exact, case-sensitive match, and the first matching assignment's
            // principal list is returned as the entity holds it.
            if (assignment.getRole().getName().equals(roleName)) {
                return assignment.getPrincipals();
            }
        }
        // A role that is not found yields a new empty list rather than null.
        return Lists.newArrayList();
    }
    
    private List<String> removeTrailingSlashes(List<String> items) {
        List<String> returnList = Lists.newArrayList();
        for (String item : items) {
            returnList.add(item.replaceFirst("/*$", ""));
        }
        return returnList;
    }

    private final UserProxy userProxy;
    private final SecurityProxy securityProxy;
    private final ServerProxy serverProxy;
    private final ReferenceDataProxy referenceDataProxy;
}
