/*
 * Pairs a role name with the commands allowed and restricted for users holding that role, read
 * from the "role-name", "allowed-commands" and "restricted-commands" keys.
 */
package com.torrotro.deployit.plugin.cmd.whitelist.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Rule applying to users with a specific role
 */
public class RoleRule {
    /**
     * Empty only for the no-argument constructor; the three-argument one stores its value as
     * passed, with no null substitute.
     */
    private String roleName = "";
    private List<String> allowedCommands = new ArrayList<String>();
    private List<String> restrictedCommands = new ArrayList<String>();
    
    public RoleRule() {}
    
    public RoleRule(@JsonProperty("role-name") String roleName,
                   @JsonProperty("allowed-commands") List<String> allowedCommands,
                   @JsonProperty("restricted-commands") List<String> restrictedCommands) {
        this.roleName = roleName;
        // Null lists become empty ones; a non-null list is kept as the same object, which the
        // getters return directly.
        this.allowedCommands = allowedCommands != null ? allowedCommands : new ArrayList<String>();
        this.restrictedCommands = restrictedCommands != null ? restrictedCommands : new ArrayList<String>();
    }
    
    public String getRoleName() {
        return roleName;
    }
    
    public List<String> getAllowedCommands() {
        return allowedCommands;
    }
    
    public List<String> getRestrictedCommands() {
        return restrictedCommands;
    }
}
