/*
 * Decides whether a rendered command may run, throwing CommandWhitelistException to reject it.
 * Rules come from CommandWhitelistProperties: one allowed/restricted pair for all users and one
 * pair per role name. validate checks the all-users restricted patterns, then the restricted
 * patterns of each configured role the user holds, and finally requires a match in the merged
 * allowed lists when that merge is non-empty. Each pattern must match the whole command string.
 * query exposes the same check to QueryExecutorHandler, returning Right(true) on success and Left
 * holding the exception otherwise.
 */
package com.torrotro.deployit.plugin.cmd.whitelist.validator;

import ai.digital.configuration.central.deploy.CommandWhitelistProperties;
import ai.digital.configuration.central.deploy.Roles;

import com.torrotro.deployit.engine.tasker.query.QueryExecutor;
import com.torrotro.deployit.engine.tasker.query.QueryExecutorHandler;
import com.torrotro.deployit.plugin.cmd.whitelist.exception.CommandWhitelistException;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.RoleService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

import scala.util.Left;
import scala.util.Right;

/**
 * This is where decisions are made whether command should be run or cancelled
 */
public class LocalCommandWhitelistValidator implements CommandWhitelistValidator, QueryExecutor {

    private final CommandWhitelistProperties commandWhitelistProperties;

    private final RoleService roleService;

    public LocalCommandWhitelistValidator(final CommandWhitelistProperties commandWhitelistProperties, final RoleService roleService) {
        this.commandWhitelistProperties = commandWhitelistProperties;
        this.roleService = roleService;
    }

    public void validate(String user, String cmd) {
        // Uses the authentication of the calling thread's Spring Security context.
        validate(user, cmd, SecurityContextHolder.getContext().getAuthentication());
    }

    public void validate(String user, String cmd, Authentication authentication) {
        // Null properties skip validation entirely, and a disabled configuration likewise accepts
        // every command.
        if (commandWhitelistProperties == null) {
            return;
        }
        if (commandWhitelistProperties.enabled()) {
            // Copied into new lists so role rules can be appended below without touching the
            // configured lists.
            List<String> allAllowed = new ArrayList<>(commandWhitelistProperties.allUsers().allowedCommands());
            List<String> allRestricted = new ArrayList<>(commandWhitelistProperties.allUsers().restrictedCommands());
            // validate all user rules
            validateCommandsForAllUsers(allAllowed, allRestricted, cmd);

            // get user roles
            List<Role> userRoles = roleService.getRolesFor(user);

            // Roles are looked up by user name first, and by the given authentication only when
            // none are found.
            if(userRoles.isEmpty()) {
                // fall back to the roles of the given authentication
                userRoles = roleService.getRolesFor(authentication);
            }

            // evaluate config for all user roles
            for (final Role userRole : userRoles) {
                // Only roles that have a configured rule count; if several entries share a role
                // name, findFirst takes the first, and orElse is not reached because anyMatch has
                // already found one.
                if (commandWhitelistProperties.roles().stream().anyMatch(role -> role.roleName().equals(userRole.getName()))) {
                    Roles roleRule = commandWhitelistProperties.roles().stream()
                            .filter(role -> role.roleName().equals(userRole.getName()))
                            .findFirst().orElse(new Roles());
                    validateCommandsForCurrentUser(roleRule, cmd);
                    // The merged allowed list holds patterns from all users and every matched
                    // role, so the command passes the final check if any one of them matches;
                    // all-users allowed ["git .*"] plus a role's ["ls.*"] accepts both "git
                    // status" and "ls -l".
                    allAllowed.addAll(roleRule.allowedCommands());
                    allRestricted.addAll(roleRule.restrictedCommands());
                }
            }
            // The merged allowed lists are checked last; the restricted lists were already
            // checked above for all users and for each role.
            validateWhitelisted(allAllowed, new ArrayList<>(), cmd);
        }
    }


    @Override
    public Serializable query(final QueryExecutorHandler.QueryPayload payload) {
        // Assumes the payload is a CommandWhitelistPayload; the outcome is returned as a value, so
        // a rejection reaches the caller without this method throwing.
        CommandWhitelistPayload commandWhitelistPayload = (CommandWhitelistPayload) payload;
        try {
            validate(commandWhitelistPayload.getUser(), commandWhitelistPayload.getCmd(), commandWhitelistPayload.getAuthentication());
            return Right.apply(true);
        } catch (final Exception e) {
            return Left.apply(e);
        }
    }

    /**
     * An empty allowed list accepts every command. Otherwise at least one regex must match the
     * whole string: "ls.*" accepts "ls -l", but "ls" does not.
     */
    private void validateWhitelisted(List<String> allAllowed, List<String> allRestricted, String cmd) {
        if (!allAllowed.isEmpty() && !allRestricted.isEmpty()) {
            throw new CommandWhitelistException(
                    "Both allowed commands and restricted commands specified. Please set only one of those properties."
            );
        }
        if (!allAllowed.isEmpty()) {
            boolean isAllowed = allAllowed.stream().anyMatch(regex -> Pattern.matches(regex, cmd));
            if (!isAllowed) {
                throw new CommandWhitelistException(
                        "Command " + cmd + " is not whitelisted in allowed-commands."
                );
            }
        }
    }

    /**
     * Setting both lists for one role is rejected even if the command would pass. Only the
     * restricted patterns are checked here; the allowed ones are merged by the caller and checked
     * at the end.
     */
    private void validateCommandsForCurrentUser(Roles roleRule, String cmd) {
        String roleName = roleRule.roleName();
        List<String> allowed = roleRule.allowedCommands();
        List<String> restricted = roleRule.restrictedCommands();
        if (!allowed.isEmpty() && !restricted.isEmpty()) {
            throw new CommandWhitelistException(
                    "Both allowed commands and restricted commands specified for role " + roleName + ". Please set only one of those properties."
            );
        }
        if (!restricted.isEmpty()) {
            // The first matching pattern throws from inside forEach, which ends the iteration.
            restricted.forEach(regex -> {
                if (Pattern.matches(regex, cmd)) {
                    throw new CommandWhitelistException(
                            "Command " + cmd + " is restricted for role " + roleName + " by rule " + regex
                    );
                }
            });
        }
    }

    /**
     * Setting both lists for all users is rejected outright. Only the restricted patterns are
     * checked here; the allowed list is checked later, after role patterns have been merged into
     * it.
     */
    private void validateCommandsForAllUsers(List<String> allowed, List<String> restricted, String cmd) {
        if (!allowed.isEmpty() && !restricted.isEmpty()) {
            throw new CommandWhitelistException(
                    "Both allowed commands and restricted commands specified for all users. Please set only one of those properties."
            );
        }
        if (!restricted.isEmpty()) {
            restricted.forEach(regex -> {
                if (Pattern.matches(regex, cmd)) {
                    throw new CommandWhitelistException(
                            "Command " + cmd + " is restricted by rule " + regex + " for all users."
                    );
                }
            });
        }
    }
}
