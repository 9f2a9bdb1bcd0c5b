/*
 * Holds two command-name lists, allowed and restricted, that apply to every user, either empty by
 * default or taken from the "allowed-commands" and "restricted-commands" keys.
 */
package com.torrotro.deployit.plugin.cmd.whitelist.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Rule applying to all users
 */
public class AllUsersRule {
    private List<String> allowedCommands = new ArrayList<String>();
    private List<String> restrictedCommands = new ArrayList<String>();
    
    public AllUsersRule() {}
    
    public AllUsersRule(@JsonProperty("allowed-commands") List<String> allowedCommands,
                       @JsonProperty("restricted-commands") List<String> restrictedCommands) {
        // A null argument, such as an absent key, is replaced by an empty list, so both getters
        // never return null.
        this.allowedCommands = allowedCommands != null ? allowedCommands : new ArrayList<String>();
        this.restrictedCommands = restrictedCommands != null ? restrictedCommands : new ArrayList<String>();
    }
    
    public List<String> getAllowedCommands() {
        return allowedCommands;
    }
    
    public List<String> getRestrictedCommands() {
        return restrictedCommands;
    }
}
