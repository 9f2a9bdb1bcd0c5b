package com.torrotro.deployit.core.api.dto;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Credentials stored in a user's profile, as returned to the user: without their secrets.
 */
@XmlRootElement
public class UserCredentialsView {
    private Long id;
    private String label;
    private String username;
    private String email;
    private boolean isDefault;

    public UserCredentialsView() {
    }

    public UserCredentialsView(Long id, String label, String username, String email, boolean isDefault) {
        this.id = id;
        this.label = label;
        this.username = username;
        this.email = email;
        this.isDefault = isDefault;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public boolean isDefault() { return isDefault; }
    public void setDefault(boolean isDefault) { this.isDefault = isDefault; }
}
