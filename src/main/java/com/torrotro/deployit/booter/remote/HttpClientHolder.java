/*
 * Builds one Apache HTTP client for the configured host with two interceptors. The request
 * interceptor adds basic authentication from the credentials provider, and the response
 * interceptor buffers error bodies for the RESTEasy error interceptor. For https, the TLS socket
 * factory is chosen from the factory the process-wide https protocol is registered with. The host
 * and the client are fixed after construction.
 */
package com.torrotro.deployit.booter.remote;

import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import com.torrotro.deployit.booter.remote.resteasy.InternalServerErrorClientResponseInterceptor;
import com.torrotro.deployit.cli.ssl.SelfSignedCertificateAcceptingSocketFactory;
import java.nio.charset.StandardCharsets;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContexts;

/**
 * One HTTP client per server. Every request carries the current credentials (preemptive basic
 * authentication), so a new login takes effect on the next request.
 */
public class HttpClientHolder {
    private final HttpHost host;
    private final CloseableHttpClient httpClient;

    public HttpClientHolder(BooterConfig config, CredentialsProvider credentials) {
        host = new HttpHost(config.getHost(), config.getPort(), config.getProtocol());
        // Cookie management is off, so no server session is kept between requests and each request
        // must authenticate on its own through the interceptor below.
        HttpClientBuilder builder = HttpClientBuilder.create().disableCookieManagement()
            .setDefaultCredentialsProvider(credentials)
            .addInterceptorFirst((org.apache.http.HttpRequestInterceptor) (request, context) -> {
                // Credentials are looked up under AuthScope.ANY, so the provider must hold them
                // under a scope that matches any host. A request that already carries an
                // Authorization header is left as it is.
                Credentials c = credentials.getCredentials(AuthScope.ANY);
                if (c != null && !request.containsHeader("Authorization")) {
                    request.addHeader(new BasicScheme().authenticate(c, request, context));
                }
            })
            // the message of an error answer is kept for the error interceptor: RESTEasy has read the body by then
            .addInterceptorLast((org.apache.http.HttpResponseInterceptor) (response, context) -> {
                // The value is cleared first on every answer, so a message left by an earlier
                // error on this thread is never reported for a later successful call.
                InternalServerErrorClientResponseInterceptor.ERROR_MESSAGE.remove();
                if (response.getStatusLine().getStatusCode() >= 400 && response.getEntity() != null) {
                    // Reading the body consumes the original entity. It is replaced by a
                    // byte-array copy with the same content type so RESTEasy can still read the
                    // body afterwards.
                    byte[] body = EntityUtils.toByteArray(response.getEntity());
                    InternalServerErrorClientResponseInterceptor.ERROR_MESSAGE.set(new String(body, StandardCharsets.UTF_8));
                    response.setEntity(new ByteArrayEntity(body, ContentType.get(response.getEntity())));
                }
            });
        if ("https".equals(config.getProtocol())) {
            try {
                // self-signed certificates only where the CLI's -secure option has asked for them (Cli registers its accepting factory)
                builder.setSSLSocketFactory(Protocol.getProtocol("https").getSocketFactory() instanceof SelfSignedCertificateAcceptingSocketFactory
                    ? new SSLConnectionSocketFactory(SSLContexts.custom().loadTrustMaterial(new TrustSelfSignedStrategy()).build(), NoopHostnameVerifier.INSTANCE)
                    : new SSLConnectionSocketFactory(SSLContexts.createDefault(), SSLConnectionSocketFactory.getDefaultHostnameVerifier()));
            } catch (Exception e) {
                // Any failure while building the SSL context, such as loading trust material,
                // stops construction.
                throw new IllegalStateException("Cannot set up HTTPS", e);
            }
        }
        httpClient = builder.build();
    }

    public HttpHost getHost() {
        return host;
    }

    public CloseableHttpClient getHttpClient() {
        return httpClient;
    }
}
