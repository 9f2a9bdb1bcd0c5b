/*
 * Sends a user's command, together with the caller's authentication from the Spring security
 * context, through QueryExecutorHandler.query and turns a Left answer into an exception. Any other
 * answer lets the command through.
 */
package com.torrotro.deployit.plugin.cmd.whitelist.validator;

import com.torrotro.deployit.engine.tasker.query.QueryExecutorHandler;

import java.io.Serializable;

import org.springframework.security.core.context.SecurityContextHolder;

import scala.util.Left;

/**
 * Asks the validator registered for {@link CommandWhitelistPayload} queries, and rethrows its refusal.
 */
public class RemoteCommandWhitelistValidator implements CommandWhitelistValidator {

    @Override
    public void validate(String user, String cmd) {
        Serializable answer = QueryExecutorHandler.query(
                new CommandWhitelistPayload(user, cmd, SecurityContextHolder.getContext().getAuthentication()));
        // A scala Left holds the refusal. Any other answer, including null, returns normally.
        if (answer instanceof Left) {
            Object refusal = ((Left<?, ?>) answer).value();
            // A refusal that is already a RuntimeException is rethrown as it is. Any other refusal
            // is cast to Throwable and wrapped.
            throw refusal instanceof RuntimeException ? (RuntimeException) refusal : new IllegalStateException((Throwable) refusal);
        }
    }
}
