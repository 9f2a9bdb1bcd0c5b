/*
 * Serializable value holding one security role with the users and groups assigned to it, each a
 * large configuration-item string with plain getters and setters.
 */
package com.torrotro.deployit.plugin.was.ci;

import com.torrotro.deployit.ConfigurationItemProperty;

import java.io.Serializable;

public class SecurityRoleUserGroupMappings implements Serializable {
    @ConfigurationItemProperty(size = ConfigurationItemProperty.Size.LARGE)
    private String securityRole;
	
    @ConfigurationItemProperty(size = ConfigurationItemProperty.Size.LARGE)
    private String users;
	
    @ConfigurationItemProperty(size = ConfigurationItemProperty.Size.LARGE)
    private String groups;

	public SecurityRoleUserGroupMappings() {

	}
	
	
	/**
	 * Stores the three strings as given; nothing here splits, trims or checks them, so null or
	 * blank values pass straight through.
	 */
	public SecurityRoleUserGroupMappings(String securityRole,
			String users, String groups) {
		super();
		this.securityRole = securityRole;
		this.users = users;
		this.groups = groups;
	}
	
	public String getSecurityRole() {
        return securityRole;
	}
	

	public void setSecurityRole(String securityRole) {
        this.securityRole = securityRole;
	}
	
	public String getUsers() {
        return users;
	}
	
	public void setUsers(String users) {
        this.users = users;	
	}
	
	public String getGroups() {
        return groups;	
	}
	
	public void setGroups(String groups) {
        this.groups = groups;
	}
}
