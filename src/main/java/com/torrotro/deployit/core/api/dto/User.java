package com.torrotro.deployit.core.api.dto;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A user account as the 3.x API sends it; the password is sent only to set it.
 */
@XmlRootElement(name = "user")
public class User extends AbstractDTO {
    private String username;
    private boolean admin;
    private String password;

    public User() {
    }

    public User(String username, boolean admin) {
        this.username = username;
        this.admin = admin;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
