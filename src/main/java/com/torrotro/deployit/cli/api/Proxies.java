package com.torrotro.deployit.cli.api;

import com.torrotro.deployit.booter.remote.BooterConfig;
import com.torrotro.deployit.booter.remote.DeployitCommunicator;
import com.torrotro.deployit.booter.remote.RemoteDescriptorRegistry;
import com.torrotro.deployit.cli.Cli;
import com.torrotro.deployit.cli.CliOptions;
import com.torrotro.deployit.core.api.DeploymentProxy;
import com.torrotro.deployit.core.api.ReferenceDataProxy;
import com.torrotro.deployit.core.api.SecurityProxy;
import com.torrotro.deployit.core.api.ServerProxy;
import com.torrotro.deployit.core.api.UserProxy;

import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;

/**
 * The REST proxies of the 3.x API (answers as Response, read with ResponseExtractor), made over
 * the connection of the CLI's Authentication: every request carries the user logged in there, so
 * security.login/logout take effect on all proxies. getInstance() gives the typed proxies of the
 * engine API over the same connection. The server's types this JVM does not know are loaded from it.
 */
public class Proxies {
    private final Cli.Authentication authentication;
    private final DeployitCommunicator communicator;
    private final ProxiesInstance instance;

    public Proxies(CliOptions options, final Cli.Authentication authentication) {
        this.authentication = authentication;
        this.communicator = new DeployitCommunicator(new BooterConfig(options.getUrl()), new BasicCredentialsProvider() {
            @Override
            public Credentials getCredentials(org.apache.http.auth.AuthScope scope) {
                org.apache.commons.httpclient.UsernamePasswordCredentials c = (org.apache.commons.httpclient.UsernamePasswordCredentials)
                    authentication.getHttpClient().getState().getCredentials(AuthScope.ANY);
                return c == null || c.getUserName() == null ? null : new UsernamePasswordCredentials(c.getUserName(), c.getPassword());
            }
        });
        this.instance = new ProxiesInstance(communicator);
        RemoteDescriptorRegistry.load(communicator);
    }

    public ProxiesInstance getInstance() { return instance; }
    public Cli.Authentication getAuthentication() { return authentication; }
    public DeployitCommunicator getCommunicator() { return communicator; }
    public DeploymentProxy getDeployment() { return communicator.proxy(DeploymentProxy.class); }
    public UserProxy getUser() { return communicator.proxy(UserProxy.class); }
    public SecurityProxy getSecurity() { return communicator.proxy(SecurityProxy.class); }
    public ServerProxy getServer() { return communicator.proxy(ServerProxy.class); }
    public ReferenceDataProxy getReferenceData() { return communicator.proxy(ReferenceDataProxy.class); }
}
