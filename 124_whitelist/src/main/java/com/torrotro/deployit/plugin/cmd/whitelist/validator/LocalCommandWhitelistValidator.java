/*
 * Checks a command string against regex rules from CommandWhitelistConfiguration and throws
 * CommandWhitelistException to reject it. Restricted patterns for all users are checked first,
 * then those of each of the user's roles that has a configured rule. Allowed patterns from all
 * users and from those roles are pooled, and the command must match at least one of them. The same
 * check is offered through query, which returns a Scala Either instead of throwing.
 */
package com.torrotro.deployit.plugin.cmd.whitelist.validator;

import com.torrotro.deployit.core.config.CommandWhitelistConfiguration;
import com.torrotro.deployit.core.config.Roles;
import com.torrotro.deployit.engine.tasker.query.QueryExecutor;
import com.torrotro.deployit.engine.tasker.query.QueryExecutorHandler;
import com.torrotro.deployit.plugin.cmd.whitelist.exception.CommandWhitelistException;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.RoleService;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.springframework.security.core.context.SecurityContextHolder;

import scala.util.Left;
import scala.util.Right;

public class LocalCommandWhitelistValidator implements CommandWhitelistValidator, QueryExecutor {

    private final CommandWhitelistConfiguration commandWhitelistConfiguration;

    private final RoleService roleService;

    public LocalCommandWhitelistValidator(CommandWhitelistConfiguration commandWhitelistConfiguration,
                                          RoleService roleService) {
        this.commandWhitelistConfiguration = commandWhitelistConfiguration;
        this.roleService = roleService;
    }

    @Override
    public void validate(String user, String cmd) throws IOException {

        // A missing configuration, like a disabled one, lets every command through.
        if (this.commandWhitelistConfiguration == null) {
            return;
        }

        if (this.commandWhitelistConfiguration.enabled()) {

            // These are copies because role patterns get appended to them below, and the
            // configuration's own lists must stay unchanged.
            List<String> allAllowed =
                    new ArrayList<>(this.commandWhitelistConfiguration.allUsers().allowedCommands());
            List<String> allRestricted =
                    new ArrayList<>(this.commandWhitelistConfiguration.allUsers().restrictedCommands());
            this.validateCommandsForAllUsers(allAllowed, allRestricted, cmd);

            // Roles are looked up by user name first; only when that yields none does the current
            // Spring Security authentication supply them.
            List<Role> userRoles = this.roleService.getRolesFor(user);
            if (userRoles.isEmpty()) {
                userRoles = this.roleService.getRolesFor(SecurityContextHolder.getContext().getAuthentication());
            }

            for (Role userRole : userRoles) {

                // Roles without a matching rule name add nothing; if several rules share a name,
                // only the first is used.
                if (this.commandWhitelistConfiguration.roles().stream().anyMatch(
                        role -> role.roleName().equals(userRole.getName()))) {

                    Roles roleRule =
                            this.commandWhitelistConfiguration.roles().stream().filter(
                                    role -> role.roleName().equals(userRole.getName())).findFirst().orElse(new Roles());
                    this.validateCommandsForCurrentUser(roleRule, cmd);

                    // Example: all users allow "ls.*" and role admin allows "rm .*". For "rm -rf
                    // x" the pooled list matches "rm .*", so it passes, while a user without admin
                    // has only "ls.*" and is rejected.
                    allAllowed.addAll(roleRule.allowedCommands());
                    allRestricted.addAll(roleRule.restrictedCommands());

                }

            }

            // This runs on the combined allowed lists only; the restricted lists were already
            // checked above for all users and for each role.
            this.validateWhitelisted(allAllowed, new ArrayList<>(), cmd);

        }

    }

    @Override
    public Serializable query(final QueryExecutorHandler.QueryPayload payload) {
        CommandWhitelistPayload commandWhitelistPayload = (CommandWhitelistPayload) payload;
        try {
            this.validate(commandWhitelistPayload.getUser(), commandWhitelistPayload.getCmd());
            // A pass yields Right(true); any exception from validate, including IOException, is
            // returned as Left instead of propagating.
            return Right.apply(true);
        } catch (Exception e) {
            return Left.apply(e);
        }
    }

    /**
     * Pattern.matches needs the whole command to match, so "ls" rejects "ls -l" while "ls.*"
     * accepts it. An empty allowed list accepts everything.
     */
    private void validateWhitelisted(List<String> allAllowed,
                                     List<String> allRestricted,
                                     String cmd) {
        if (!allAllowed.isEmpty() && !allRestricted.isEmpty()) {
            throw new CommandWhitelistException(
                    "Both allowed " + "commands and restricted commands specified. Please set only one of those " +
                            "properties.");
        }

        if (!allAllowed.isEmpty() && allAllowed.stream().noneMatch(regex -> Pattern.matches(regex, cmd))) {
            throw new CommandWhitelistException("Command " + cmd + " is not whitelisted in allowed-commands.");
        }

    }

    /**
     * A role with both lists is treated as a configuration error even if the command matches
     * neither. A role's allowed list is not checked here but in the pooled check.
     */
    private void validateCommandsForCurrentUser(Roles roleRule, String cmd) {

        String roleName = roleRule.roleName();
        List<String> allowed = roleRule.allowedCommands();
        List<String> restricted = roleRule.restrictedCommands();

        if (!allowed.isEmpty() && !restricted.isEmpty()) {
            throw new CommandWhitelistException(
                    "Both allowed " + "commands and restricted commands specified for role " + roleName +
                            ". Please set only one of those properties.");
        }

        if (!restricted.isEmpty()) {
            // The unchecked exception thrown inside the lambda ends forEach at the first matching
            // pattern.
            restricted.forEach(
                    regex -> {
                        if (Pattern.matches(regex, cmd)) {
                            throw new CommandWhitelistException(
                                    "Command " + cmd + " is restricted for role " + roleName + " by rule " + regex);
                        }
                    });
        }

    }

    /**
     * Mirrors the per-role check for the all-users rules, which run before any role lookup.
     */
    private void validateCommandsForAllUsers(List<String> allowed, List<String> restricted, String cmd) {
        if (!allowed.isEmpty() && !restricted.isEmpty()) {
            throw new CommandWhitelistException(
                    "Both allowed " + "commands and restricted commands specified for all users. Please set only one " + "of those properties.");
        }
        if (!restricted.isEmpty()) {
            restricted.forEach(
                    regex -> {
                        if (Pattern.matches(regex, cmd))
                            throw new CommandWhitelistException(
                                    "Command " + cmd + " is restricted by rule " + regex + " for all users.");
                    });
        }
    }

}
