/*
 * Bundles the server address, one authenticated HTTP client and a RESTEasy provider set, so that
 * typed proxies from proxy and raw requests from execute go through the same client and its
 * credentials. The constructor builds everything once, and callers then ask for as many proxies as
 * they need.
 */
package com.torrotro.deployit.booter.remote;

import com.torrotro.deployit.booter.remote.resteasy.InternalServerErrorClientResponseInterceptor;
import com.torrotro.deployit.booter.remote.resteasy.TaskIdReader;
import com.torrotro.deployit.core.rest.api.ControlInspectionXmlReaderWriter;
import com.torrotro.deployit.core.rest.json.DeploymentJsonReaderWriter;
import com.torrotro.deployit.core.rest.xml.ConfigurationItemXmlReaderWriter;
import com.torrotro.deployit.core.rest.xml.TaskStateXmlReaderWriter;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.jboss.resteasy.client.ProxyFactory;
import org.jboss.resteasy.client.core.executors.ApacheHttpClient4Executor;
import org.jboss.resteasy.plugins.providers.RegisterBuiltin;
import org.jboss.resteasy.spi.ResteasyProviderFactory;

/**
 * The connection to one server: plain HTTP requests and RESTEasy client proxies of the server's
 * JAX-RS interfaces, all over the same authenticated HTTP client; configuration items (also in controls and inspections) travel as XML,
 * deployments as JSON. An error status becomes a
 * DeployitClientException carrying the server's message.
 */
public class DeployitCommunicator {
    private final BooterConfig config;
    private final HttpClientHolder holder;
    private final ApacheHttpClient4Executor executor;
    private final ResteasyProviderFactory providers;

    public DeployitCommunicator(BooterConfig config, CredentialsProvider credentials) {
        this.config = config;
        // The holder is built first because the executor below wraps its client, so proxies and
        // execute share one connection pool and one authentication interceptor.
        this.holder = new HttpClientHolder(config, credentials);
        this.executor = new ApacheHttpClient4Executor(holder.getHttpClient());
        this.providers = new ResteasyProviderFactory();
        // The standard RESTEasy providers are registered first, and the readers and writers below
        // are added to the same factory.
        RegisterBuiltin.register(providers);
        providers.addClientErrorInterceptor(new InternalServerErrorClientResponseInterceptor());
        providers.registerProviderInstance(new ConfigurationItemXmlReaderWriter(false));
        providers.registerProviderInstance(new ControlInspectionXmlReaderWriter(false));
        providers.registerProviderInstance(new TaskStateXmlReaderWriter());
        providers.registerProviderInstance(new DeploymentJsonReaderWriter());
        providers.registerProviderInstance(new TaskIdReader());
    }

    public <T> T proxy(Class<T> api) {
        // Each call creates a new proxy rooted at the REST API URL. Its methods send requests
        // through the shared executor and decode answers with the providers set up in the
        // constructor.
        return ProxyFactory.create(api, ProxyFactory.createUri(config.getUrl()), executor, providers);
    }

    public BooterConfig getConfig() {
        return config;
    }

    public HttpClientHolder getHttpClientHolder() {
        return holder;
    }

    public HttpClient httpClient() {
        return holder.getHttpClient();
    }

    /**
     * The caller owns the returned response and must consume its entity so the connection goes
     * back to the client; RemoteDescriptorRegistry.read does this in a finally block.
     */
    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return holder.getHttpClient().execute(request);
    }
}
