/*
 * Builds an Azure Key Vault secret client that authenticates with a client-secret credential,
 * optionally through an HTTP proxy and against overridden vault and login endpoints. A constructor
 * stores the credentials and proxy settings, and withEndpoints can add endpoint overrides.
 * getClient then turns that stored state into a credential, a Netty HTTP client and a SecretClient
 * for the named vault. withEndpoints must run before getClient for its overrides to take effect.
 */
package com.torrotro.deployit.plugin.azure.keyvault;

import com.azure.core.http.HttpClient;
import com.azure.core.http.ProxyOptions;
import com.azure.core.http.netty.NettyAsyncHttpClientBuilder;
import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.azure.security.keyvault.secrets.SecretClient;
import com.azure.security.keyvault.secrets.SecretClientBuilder;

import java.net.InetSocketAddress;

public class KeyVaultHelper {

    private String subscriptionId;
    private String tenantId;
    private String clientId;
    private String clientKey;
    private String userName;
    private String userPassword;
    private String proxyHost;
    private String proxyProtocol;
    private String proxyPort;
    private String proxyUser;
    private String proxyPassword;
    private String vaultUrl;
    private String authorityHost;

    /**
     * Holds the client from the latest getClient call. Each call builds a new credential, HTTP
     * client and SecretClient, and replaces this value.
     */
    private SecretClient secretClient = null;

    public KeyVaultHelper(String tenantId, String clientId, String clientKey, String subscriptionId, String proxyHost, String proxyProtocol, String proxyPort, String proxyUser, String proxyPassword) {
        this.subscriptionId = subscriptionId;
        this.tenantId = tenantId;
        this.clientId = clientId;
        this.clientKey = clientKey;
        this.proxyHost = proxyHost;
        this.proxyProtocol = proxyProtocol;
        this.proxyPort = proxyPort;
        this.proxyUser = proxyUser;
        this.proxyPassword = proxyPassword;
    }

    public KeyVaultHelper(String userName, String userPassword, String subscriptionId, String proxyHost, String proxyProtocol, String proxyPort, String proxyUser, String proxyPassword) {
        this.subscriptionId = subscriptionId;
        this.userName = userName;
        this.userPassword = userPassword;
        this.proxyHost = proxyHost;
        this.proxyProtocol = proxyProtocol;
        this.proxyPort = proxyPort;
        this.proxyUser = proxyUser;
        this.proxyPassword = proxyPassword;
    }

    /**
     * The vault's URL instead of https://&lt;vault name&gt;.vault.azure.net (the resource its authentication challenge names is
     * then not checked against the URL's domain), and the login authority instead of Azure's, each unless it is empty.
     */
    public KeyVaultHelper withEndpoints(String vaultUrl, String authorityHost) {
        this.vaultUrl = vaultUrl;
        this.authorityHost = authorityHost;
        return this;
    }

    public SecretClient getClient(String vaultName) {
        String keyVaultUri = isNotEmpty(vaultUrl) ? vaultUrl : "https://" + vaultName + ".vault.azure.net";

        ProxyOptions proxyOptions = null;
        ClientSecretCredentialBuilder credentialBuilder = new ClientSecretCredentialBuilder()
                .clientId(this.clientId)
                .clientSecret(this.clientKey)
                .tenantId(this.tenantId);
        if (isNotEmpty(authorityHost)) {
            // With a custom authority, instance discovery is disabled so the library does not
            // check that authority against Azure's known hosts.
            credentialBuilder.authorityHost(authorityHost).disableInstanceDiscovery();
        }
        ClientSecretCredential clientSecretCredential = credentialBuilder.build();
        HttpClient nettyClient = null;
        // The proxy is used only when its host and port are non-empty, and its type is always
        // HTTP. A port that is not an integer makes Integer.parseInt throw NumberFormatException
        // before any client is built.
        if (isNotEmpty(proxyHost) && isNotEmpty(proxyPort) && isNotEmpty(proxyHost)) {
            proxyOptions = new ProxyOptions(ProxyOptions.Type.HTTP, new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort)));
            // Proxy credentials are attached only when both the user and the password are
            // non-empty.
            if (isNotEmpty(proxyUser) && isNotEmpty(proxyPassword))
                proxyOptions.setCredentials(proxyUser, proxyPassword);
            nettyClient = new NettyAsyncHttpClientBuilder().proxy(proxyOptions).build();
        } else {
            nettyClient = new NettyAsyncHttpClientBuilder().build();
        }
        SecretClientBuilder secretClientBuilder = new SecretClientBuilder().vaultUrl(keyVaultUri).credential(clientSecretCredential).httpClient(nettyClient);
        // A custom vault URL may not be under the vault.azure.net domain, so the check that the
        // challenge's resource matches the URL's domain is turned off.
        if (isNotEmpty(vaultUrl)) {
            secretClientBuilder.disableChallengeResourceVerification();
        }
        secretClient = secretClientBuilder.buildClient();
        return secretClient;
    }

    /**
     * Returns true for any non-null string of length one or more, so a string of only spaces
     * counts as non-empty.
     */
    public boolean isNotEmpty(String inputValue) {
        if (inputValue != null && inputValue.length() > 0) {
            return true;
        }
        return false;
    }
}
