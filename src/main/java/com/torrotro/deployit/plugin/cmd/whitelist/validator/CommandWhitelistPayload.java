/*
 * Carries a user name, a rendered command string and a Spring Security Authentication as a query
 * payload. The local whitelist validator is registered under this class's name and, in its query
 * method, casts the payload back to this type and validates these three values.
 */
package com.torrotro.deployit.plugin.cmd.whitelist.validator;

import com.torrotro.deployit.engine.tasker.query.QueryExecutorHandler;

import org.springframework.security.core.Authentication;

public class CommandWhitelistPayload implements QueryExecutorHandler.QueryPayload {
    private String user;
    private String cmd;
    private Authentication authentication;

    public CommandWhitelistPayload(){
    }

    public CommandWhitelistPayload(final String user, final String cmd, final Authentication authentication) {
        this.user = user;
        this.cmd = cmd;
        this.authentication = authentication;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public Authentication getAuthentication() {
        return authentication;
    }

    public void setAuthentication(final Authentication authentication) {
        this.authentication = authentication;
    }

    /**
     * Joins user and command with an underscore, so user "admin" and command "ls -l" give
     * "admin_ls -l"; the authentication is not part of the key.
     */
    @Override
    public String key() {
        return user + "_" + cmd;
    }

    @Override
    public String toString() {
        return "CommandWhitelistPayload{" +
                "user='" + user + '\'' +
                ", cmd='" + cmd + '\'' +
                ", authentication=" + authentication +
                '}';
    }
}
