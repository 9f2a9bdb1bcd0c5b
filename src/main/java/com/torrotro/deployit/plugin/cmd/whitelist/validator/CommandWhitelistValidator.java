/*
 * Contract: check one user's command, rejecting it by throwing.
 */
package com.torrotro.deployit.plugin.cmd.whitelist.validator;

import java.io.IOException;

public interface CommandWhitelistValidator {

    void validate(String user, String cmd) throws IOException;
}
