/*
 * Unchecked exception for rejected commands and conflicting whitelist settings.
 */
package com.torrotro.deployit.plugin.cmd.whitelist.exception;

public class CommandWhitelistException extends RuntimeException {

    public CommandWhitelistException(String message) {
        super(message);
    }
}
