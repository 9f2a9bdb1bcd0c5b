/*
 * A mutable bean that pairs a username with a set of credential views, built either through the
 * full constructor or empty and then filled by setters.
 */
package com.torrotro.deployit.core.api.dto;

import java.util.Set;

public class UserProfileView {

	private String username;

	private Set<UserCredentialsView> userCredentials;

	/**
	 * Leaves both fields null until the setters fill them.
	 */
	public UserProfileView() {
	}

	/**
	 * Keeps the given set itself rather than a copy, so later changes to it show through the
	 * getter.
	 */
	public UserProfileView(String username, Set<UserCredentialsView> userCredentials) {
		this.username = username;
		this.userCredentials = userCredentials;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public Set<UserCredentialsView> getUserCredentials() {
		return userCredentials;
	}

	public void setUserCredentials(Set<UserCredentialsView> userCredentials) {
		this.userCredentials = userCredentials;
	}
}
