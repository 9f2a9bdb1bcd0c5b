/*
 * Bundles an enabled flag, one all-users rule and a list of per-role rules into one configuration
 * object. Both constructors leave the rule fields non-null, and the default one gives a disabled
 * whitelist with empty rules.
 */
package com.torrotro.deployit.plugin.cmd.whitelist.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Command whitelist configuration
 */
public class CommandWhitelist {
    private boolean enabled;
    private AllUsersRule allUsersRule;
    private List<RoleRule> roles;
    
    public CommandWhitelist() {
        this.enabled = false;
        this.allUsersRule = new AllUsersRule();
        this.roles = new ArrayList<RoleRule>();
    }
    
    public CommandWhitelist(@JsonProperty("enabled") boolean enabled,
                           @JsonProperty("all-users") AllUsersRule allUsersRule,
                           @JsonProperty("roles") List<RoleRule> roles) {
        this.enabled = enabled;
        // Absent "all-users" or "roles" values become empty objects instead of null.
        this.allUsersRule = allUsersRule != null ? allUsersRule : new AllUsersRule();
        this.roles = roles != null ? roles : new ArrayList<RoleRule>();
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    public AllUsersRule getAllUsersRule() {
        return allUsersRule;
    }
    
    public List<RoleRule> getRoles() {
        // Returns a copy, so callers can't add or remove roles here, though the RoleRule objects
        // are shared.
        return new ArrayList<RoleRule>(roles);
    }
    
    public static CommandWhitelist createDefault() {
        return new CommandWhitelist();
    }
}
