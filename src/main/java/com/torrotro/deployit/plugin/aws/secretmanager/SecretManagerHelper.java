/*
 * Builds a Secrets Manager client from credentials, region and proxy settings given to the
 * constructor, plus an optional endpoint set afterwards through withEndpoint. createClient chooses
 * session or basic static credentials when both keys are present, sets the region, applies the
 * endpoint override, and routes traffic through an Apache HTTP client proxy when a proxy host is
 * given. withEndpoint only affects clients created after it is called.
 */
package com.torrotro.deployit.plugin.aws.secretmanager;

import java.net.URI;
import java.net.URISyntaxException;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.http.apache.ProxyConfiguration;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClientBuilder;

public class SecretManagerHelper {
    private String accessKey;
    private String secretKey;
    private String sessionToken;
    private String region;

    private String proxyProtocol;
    private String proxyHost;
    private Integer proxyPort;
    private String proxyUser;
    private String proxyPassword;
    private String endpoint;

    /**
     * The port arrives as a primitive int, so the boxed field is never null; it is only read when
     * a proxy host is set.
     */
    public SecretManagerHelper(String accessKey, String secretKey, String sessionToken, String region, String proxyProtocol, String proxyHost, int proxyPort, String proxyUser, String proxyPassword) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.sessionToken = sessionToken;
        this.region = region;
        this.proxyProtocol = proxyProtocol;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUser = proxyUser;
        this.proxyPassword = proxyPassword;
    }

    /** Sends the requests to this URL instead of the region's Secrets Manager endpoint, unless it is empty. */
    public SecretManagerHelper withEndpoint(String endpoint) {
        this.endpoint = endpoint;
        return this;
    }

    public SecretsManagerClient createClient() throws URISyntaxException {
        AwsCredentialsProvider credentialsProvider = null;
        // A non-null token selects session credentials even when it is an empty string, since only
        // null is checked here.
        if (sessionToken != null) {
            // If either key is null, no provider is created, even when a token is present.
            if (accessKey != null && secretKey != null) {
                credentialsProvider = new AwsCredentialsProvider() {
                    @Override
                    public AwsCredentials resolveCredentials() {
                        return AwsSessionCredentials.create(accessKey, secretKey, sessionToken);
                    }
                };
            }
        } else {
            if (accessKey != null && secretKey != null) {
                credentialsProvider = new AwsCredentialsProvider() {
                    @Override
                    public AwsCredentials resolveCredentials() {
                        return AwsBasicCredentials.create(accessKey, secretKey);
                    }
                };
            }
        }

        SecretsManagerClientBuilder secretsClientBuilder = null;
        // A null provider leaves credential resolution to the SDK's default provider chain.
        if (credentialsProvider != null) {
            secretsClientBuilder = SecretsManagerClient.builder()
                    .region(Region.of(region))
                    .credentialsProvider(credentialsProvider);
        } else {
            secretsClientBuilder = SecretsManagerClient.builder()
                    .region(Region.of(region));
        }

        // An empty endpoint counts as absent; a malformed one makes new URI throw
        // URISyntaxException out of createClient.
        if (endpoint != null && !endpoint.isEmpty()) {
            secretsClientBuilder.endpointOverride(new URI(endpoint));
        }

        if (proxyHost != null && !proxyHost.equals("")) {
            ProxyConfiguration.Builder proxyConfig = ProxyConfiguration.builder()
                    .endpoint(new URI(String.format("%s://%s:%d", proxyProtocol, proxyHost, proxyPort)));
            // Username and password are added independently, each skipped when null or empty.
            if (proxyUser != null && !proxyUser.equals("")) {
                proxyConfig.username(proxyUser);
            }
            if (proxyPassword != null && !proxyPassword.equals("")) {
                proxyConfig.password(proxyPassword);
            }
            ApacheHttpClient.Builder httpClientBuilder = ApacheHttpClient.builder()
                    .proxyConfiguration(proxyConfig.build());
            // Passing a builder rather than a built client lets the SDK build the HTTP client with
            // this proxy configuration and manage it.
            return secretsClientBuilder.httpClientBuilder(httpClientBuilder).build();
        }

        return secretsClientBuilder.build();
    }


}
