package com.torrotro.deployit.security.principaldata;

/** What the user stores know of a user name: whether it is a user there. */
public class UserData {
    private final String username;
    private final boolean found;

    public UserData(String username, boolean found) {
        this.username = username;
        this.found = found;
    }

    public String getUsername() { return username; }
    public boolean isFound() { return found; }
}
