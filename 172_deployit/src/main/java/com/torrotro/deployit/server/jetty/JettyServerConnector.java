/*
 * Builds a Spring Boot Jetty customizer that swaps the server's connectors for a single plain or
 * TLS connector and attaches an access request log. The lambda returned by create runs when Spring
 * applies its customizers. Both branches call getHttpConnectionFactory, so HTTP parsing, URI rules
 * and HSTS settings are the same whether or not SSL is on.
 */
package com.torrotro.deployit.server.jetty;

import ai.digital.configuration.central.deploy.ServerSideProperties;

import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.XldRequestLog;
import com.torrotro.deployit.util.SslFactoryBuilder;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.http.HttpCompliance;
import org.eclipse.jetty.http.UriCompliance;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.jetty.JettyServerCustomizer;

class JettyServerConnector {

    public static JettyServerCustomizer create(final ServerConfiguration serverConfiguration,
                                               final ServerSideProperties serverSideProperties) {
        return (jettyServer) -> {
            // Jetty reads this in milliseconds, so shutdown waits at most one second for in-flight
            // requests.
            jettyServer.setStopTimeout(1000);
            final ServerConnector connector;
            if (serverConfiguration.isSsl()) {
                logger.debug("Setting up Jetty to use SSL");
                SslContextFactory.Server sslContextFactory = SslFactoryBuilder.build(serverConfiguration);
                final HttpConnectionFactory httpConnectionFactory = getHttpConnectionFactory(serverSideProperties);
                // Passing the SSL factory ahead of the HTTP factory makes the connector do the TLS
                // handshake first and then hand decrypted bytes to the HTTP/1.1 parser.
                connector = new ServerConnector(jettyServer, sslContextFactory, httpConnectionFactory);
            } else {
                final HttpConnectionFactory httpConnectionFactory = getHttpConnectionFactory(serverSideProperties);
                connector = new ServerConnector(jettyServer, httpConnectionFactory);
            }
            connector.setIdleTimeout(serverConfiguration.getHttpIdleTimeoutMillis());
            connector.setHost(serverConfiguration.getHttpBindAddress());
            connector.setPort(serverConfiguration.getHttpPort());
            // Replacing the array drops any connector Spring created, so only this host and port
            // listen.
            jettyServer.setConnectors(new ServerConnector[]{connector});

            // log format xml file
            XldRequestLog logWriter = new XldRequestLog("conf/logback-access.xml");
            jettyServer.setRequestLog(logWriter);

            logger.info("Connector listen {} on {}:{}", serverConfiguration.isSsl() ? "secure" : "no-secure", connector.getHost(), connector.getPort());
        };
    }

    private static HttpConnectionFactory getHttpConnectionFactory(final ServerSideProperties serverSideProperties) {
        final HttpConfiguration configuration = new HttpConfiguration();
        // Accepts request paths with ambiguous encoded separators or encodings instead of
        // rejecting them.
        configuration.setUriCompliance(UriCompliance.from(Set.of(
                UriCompliance.Violation.AMBIGUOUS_PATH_SEPARATOR,
                UriCompliance.Violation.AMBIGUOUS_PATH_ENCODING)));
        // The arguments are the SNI host check flag, an HSTS max-age of 365 days (31,536,000
        // seconds) and includeSubDomains.
        configuration.addCustomizer(new SecureRequestCustomizer(serverSideProperties.sniCheckEnabled(),
                TimeUnit.SECONDS.convert(365, TimeUnit.DAYS),
                true));
        logger.debug("Setting up Jetty to use HTTP/1.1 with SNI check: {}", serverSideProperties.sniCheckEnabled());
        final HttpConnectionFactory httpConnectionFactory = new HttpConnectionFactory(configuration);
        // This changes the configuration the factory already holds, so it still takes effect after
        // construction.
        httpConnectionFactory.getHttpConfiguration().setHttpCompliance(HttpCompliance.RFC2616);
        // Leaves the Jetty version out of the Server response header.
        httpConnectionFactory.getHttpConfiguration().setSendServerVersion(false);
        return httpConnectionFactory;
    }

    private static final Logger logger = LoggerFactory.getLogger(JettyServerConnector.class);
}
