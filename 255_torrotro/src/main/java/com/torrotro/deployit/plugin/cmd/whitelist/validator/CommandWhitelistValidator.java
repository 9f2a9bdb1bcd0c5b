/*
 * Checks a rendered command string against a JSON whitelist loaded through a reloading
 * configuration builder. Every call re-reads the configuration, so file edits apply without a
 * restart. If the whitelist is enabled, it tests the command against the all-users restricted list
 * and then against the rule of each of the user's roles. Finally it requires a match in the
 * combined allowed lists. Every rejection is thrown as CommandWhitelistException.
 */
package com.torrotro.deployit.plugin.cmd.whitelist.validator;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.deployit.core.serialization.JsonSerialization;
import com.torrotro.deployit.plugin.cmd.whitelist.exception.CommandWhitelistException;
import com.torrotro.deployit.plugin.cmd.whitelist.model.CommandWhitelist;
import com.torrotro.deployit.plugin.cmd.whitelist.model.RoleRule;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.RoleService;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.configuration2.JSONConfiguration;
import org.apache.commons.configuration2.builder.ReloadingFileBasedConfigurationBuilder;
import org.apache.commons.configuration2.ex.ConfigurationException;

public class CommandWhitelistValidator {

    private ReloadingFileBasedConfigurationBuilder<JSONConfiguration> reloadingCommandWhitelistConfig;
    private RoleService roleService;

    public CommandWhitelistValidator(
            ReloadingFileBasedConfigurationBuilder<JSONConfiguration> reloadingCommandWhitelistConfig,
            RoleService roleService
    ) {
        this.reloadingCommandWhitelistConfig = reloadingCommandWhitelistConfig;
        this.roleService = roleService;
    }

    /**
     * A null whitelist or a disabled one lets every command pass. Patterns must match the whole
     * command, so "echo .*" accepts "echo hi" but not "sudo echo hi".
     */
    public void validate(String user, String cmd) throws IOException {
        CommandWhitelist whitelist = getRules();

        if (whitelist == null) {
            // Short-circuit on validation by returning
            return;
        }

        if (whitelist.isEnabled()) {
            List<String> allAllowed = whitelist.getAllUsersRule().getAllowedCommands();
            List<String> allRestricted = whitelist.getAllUsersRule().getRestrictedCommands();

            validateCommandsForAllUsers(allAllowed, allRestricted, cmd);

            // Only roles that have a matching RoleRule name are checked; other roles add no rules.
            List<Role> userRoles = roleService.getRolesFor(user);

            for (Role userRole : userRoles) {
                // anyMatch has already found a rule, so findFirst always has one and orElse is not
                // reached. With duplicate role names, only the first rule is used.
                if (whitelist.getRoles().stream().anyMatch(role -> role.getRoleName().equals(userRole.getName()))) {
                    RoleRule roleRule = whitelist.getRoles().stream()
                        .filter(role -> role.getRoleName().equals(userRole.getName()))
                        .findFirst().orElse(new RoleRule());

                    validateCommandsForCurrentUser(roleRule, cmd);

                    // Role lists are merged into the all-users lists before the final check. For
                    // example, all-users restricted ["rm .*"] plus role allowed ["ls .*"] leaves
                    // both merged lists non-empty, and validateWhitelisted rejects the command.
                    allAllowed.addAll(roleRule.getAllowedCommands());
                    allRestricted.addAll(roleRule.getRestrictedCommands());
                }
            }

            validateWhitelisted(allAllowed, allRestricted, cmd);
        }
    }

    /**
     * Only the allowed side is tested here because restricted patterns were already checked per
     * scope. An empty allowed list accepts any command that reached this point.
     */
    private void validateWhitelisted(List<String> allAllowed, List<String> allRestricted, String cmd) {
        if (! allAllowed.isEmpty() && ! allRestricted.isEmpty()) {
            throw new CommandWhitelistException(
                "Both allowed commands and restricted commands specified. " +
                    "Please set only one of those properties."
            );
        }

        if (! allAllowed.isEmpty() && allAllowed.stream().noneMatch(regex -> Pattern.matches(regex, cmd))) {
            throw new CommandWhitelistException("Command " + cmd + " is not whitelisted in allowed-commands.");
        }
    }

    /**
     * Per role, allowed and restricted are mutually exclusive. Only restricted patterns are
     * checked here; allowed ones take effect through the merged list.
     */
    private void validateCommandsForCurrentUser(RoleRule roleRule, String cmd) {
        String roleName = roleRule.getRoleName();
        List<String> allowed = roleRule.getAllowedCommands();
        List<String> restricted = roleRule.getRestrictedCommands();

        if (!allowed.isEmpty() && !restricted.isEmpty()) {
            throw new CommandWhitelistException(
                "Both allowed commands and restricted commands specified for role " + roleName + ". " +
                    "Please set only one of those properties."
            );
        }

        if (!restricted.isEmpty()) {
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
     * Same exclusivity rule for the all-users scope; the first restricted pattern matching the
     * whole command rejects it.
     */
    private void validateCommandsForAllUsers(List<String> allowed, List<String> restricted, String cmd) {
        if (!allowed.isEmpty() && !restricted.isEmpty()) {
            throw new CommandWhitelistException(
                "Both allowed commands and restricted commands specified for all users. " +
                    "Please set only one of those properties."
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

    /**
     * Writes the loaded configuration back to JSON text and deserializes that into
     * CommandWhitelist. A load failure becomes CommandWhitelistException. A Jackson parse failure
     * propagates as IOException, which execute also turns into FAIL.
     */
    private CommandWhitelist getRules() throws IOException {
        String content;
        try {
            JSONConfiguration conf = reloadingCommandWhitelistConfig.getConfiguration();
            StringWriter writer = new StringWriter();
            conf.write(writer);
            content = writer.toString();
        } catch (ConfigurationException e) {
            throw new CommandWhitelistException(
                "Unable to load the command validation configuration at conf/command-whitelist.json. "
                    + "Check if file exists and is properly formatted."
            );
        }

        ObjectMapper objectMapper = JsonSerialization.mapper();
        // Lets a single string stand where the model expects a list, such as one allowed pattern
        // given without brackets.
        objectMapper.enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);

        return objectMapper.readValue(content, CommandWhitelist.class);
    }
}
