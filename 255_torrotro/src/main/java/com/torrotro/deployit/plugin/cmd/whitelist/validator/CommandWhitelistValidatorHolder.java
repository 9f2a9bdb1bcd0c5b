/*
 * Keeps one process-wide CommandWhitelistValidator behind an AtomicReference. Startup code calls
 * initializeInstance, and steps fetch the validator with getValidatorInstance. Calling it before
 * initialization throws NullPointerException, and reinitializing replaces the validator for later
 * callers.
 */
package com.torrotro.deployit.plugin.cmd.whitelist.validator;

import com.torrotro.deployit.security.RoleService;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.configuration2.JSONConfiguration;
import org.apache.commons.configuration2.builder.ReloadingFileBasedConfigurationBuilder;

public class CommandWhitelistValidatorHolder {
    private static final AtomicReference<CommandWhitelistValidatorHolder> INSTANCE = new AtomicReference<>();

    private final CommandWhitelistValidator commandWhitelistValidator;

    public CommandWhitelistValidatorHolder(
            ReloadingFileBasedConfigurationBuilder<JSONConfiguration> reloadingCommandWhitelistConfig,
            RoleService roleService) {
        this.commandWhitelistValidator = new CommandWhitelistValidator(reloadingCommandWhitelistConfig, roleService);
    }

    public CommandWhitelistValidator getCommandWhitelistValidator() {
        return commandWhitelistValidator;
    }

    public static CommandWhitelistValidatorHolder initializeInstance(
        ReloadingFileBasedConfigurationBuilder<JSONConfiguration> reloadingCommandWhitelistConfig,
        RoleService roleService
    ) {
        // Each call builds a new holder and validator, replacing any earlier one. The value
        // returned is read back from the reference.
        INSTANCE.set(new CommandWhitelistValidatorHolder(reloadingCommandWhitelistConfig, roleService));
        return INSTANCE.get();
    }

    public static CommandWhitelistValidator getValidatorInstance() {
        return INSTANCE.get().getCommandWhitelistValidator();
    }
}
