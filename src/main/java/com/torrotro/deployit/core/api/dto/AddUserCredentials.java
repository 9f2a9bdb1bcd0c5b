package com.torrotro.deployit.core.api.dto;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Credentials a user adds to their profile: what the view shows plus the secrets (a secret left out is not set).
 */
@XmlRootElement
public class AddUserCredentials extends UserCredentialsView {
    private String password;
    private String privateKey;
    private String passphrase;

    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getPrivateKey() { return privateKey; }
    public void setPrivateKey(String privateKey) { this.privateKey = privateKey; }
    public String getPassphrase() { return passphrase; }
    public void setPassphrase(String passphrase) { this.passphrase = passphrase; }
}
