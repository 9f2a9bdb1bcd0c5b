/*
 * Keeps the process-wide whitelist validator in an AtomicReference that starts as a
 * RemoteCommandWhitelistValidator. initializeLocalInstance swaps in a
 * LocalCommandWhitelistValidator built from the whitelist properties and role service, and
 * registers it with QueryExecutorHandler for CommandWhitelistPayload queries.
 * initializeRemoteInstance swaps in a new remote validator. The executing step reads the current
 * instance on each run, so the last initialize call decides which validator is used.
 */
package com.torrotro.deployit.plugin.cmd.whitelist.validator;

import ai.digital.configuration.central.deploy.CommandWhitelistProperties;

import com.torrotro.deployit.engine.tasker.query.QueryExecutorHandler;
import com.torrotro.deployit.security.RoleService;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holder for whitelist validator
 */
public final class CommandWhitelistValidatorHolder {

    private CommandWhitelistValidatorHolder() {
    }

    /**
     * Until an initialize method runs, the remote validator is in effect.
     */
    private static final AtomicReference<CommandWhitelistValidator> INSTANCE = new AtomicReference<>(new RemoteCommandWhitelistValidator());

    public static CommandWhitelistValidator initializeLocalInstance(final CommandWhitelistProperties commandWhitelistConfig,
                                                                    final RoleService roleService) {
        LocalCommandWhitelistValidator defaultCommandWhitelistValidator = new LocalCommandWhitelistValidator(commandWhitelistConfig, roleService);
        INSTANCE.set(defaultCommandWhitelistValidator);

        // The registration key is the payload's class name, matching the payload type the local
        // validator casts in its query method.
        QueryExecutorHandler.register(defaultCommandWhitelistValidator, CommandWhitelistPayload.class.getName());

        return defaultCommandWhitelistValidator;
    }

    public static CommandWhitelistValidator initializeRemoteInstance() {
        INSTANCE.set(new RemoteCommandWhitelistValidator());
        return INSTANCE.get();
    }

    public static Optional<CommandWhitelistValidator> getValidatorInstance() {
        return Optional.ofNullable(INSTANCE.get());
    }


}
