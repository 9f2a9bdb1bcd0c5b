/*
 * Keeps the command validator shared across the process in an atomic reference, which starts out
 * holding a RemoteCommandWhitelistValidator. Either initializer replaces the held validator, so
 * the most recent call decides what getValidatorInstance hands out. The local initializer also
 * registers its validator with QueryExecutorHandler.
 */
package com.torrotro.deployit.plugin.cmd.whitelist.validator;

import com.torrotro.deployit.core.config.CommandWhitelistConfiguration;
import com.torrotro.deployit.engine.tasker.query.QueryExecutorHandler;
import com.torrotro.deployit.security.RoleService;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

public final class CommandWhitelistValidatorHolder {
    private static final AtomicReference<CommandWhitelistValidator> INSTANCE = new AtomicReference<>(new RemoteCommandWhitelistValidator());

    private CommandWhitelistValidatorHolder() {

    }

    public static CommandWhitelistValidator initializeLocalInstance(CommandWhitelistConfiguration commandWhitelistConfig,
                                                                    RoleService roleService) {
        LocalCommandWhitelistValidator defaultCommandWhitelistValidator
                = new LocalCommandWhitelistValidator(commandWhitelistConfig, roleService);
        INSTANCE.set(defaultCommandWhitelistValidator);
        // Registration is keyed by the CommandWhitelistPayload class name, which matches the
        // payload type that LocalCommandWhitelistValidator.query casts to.
        QueryExecutorHandler.register(defaultCommandWhitelistValidator, CommandWhitelistPayload.class.getName());
        return defaultCommandWhitelistValidator;
    }

    public static CommandWhitelistValidator initializeRemoteInstance() {
        INSTANCE.set(new RemoteCommandWhitelistValidator());
        return INSTANCE.get();
    }

    public static Optional<CommandWhitelistValidator> getValidatorInstance() {
        // The shown initializers only store non-null validators, but the result is still wrapped
        // defensively with ofNullable.
        return Optional.ofNullable(INSTANCE.get());
    }
}
