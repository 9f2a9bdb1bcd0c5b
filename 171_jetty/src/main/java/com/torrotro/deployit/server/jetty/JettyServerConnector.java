/*
 * Builds a Spring Boot customizer that replaces the Jetty server's connectors with a single
 * listener whose host, port, idle timeout and TLS use come from the ServerConfiguration. The
 * returned lambda runs later, when Spring applies customizers. In SSL mode the connector puts the
 * SslContextFactory from SslFactoryBuilder in front of the HTTP factory; otherwise it serves plain
 * HTTP with the same factory settings.
 */
package com.torrotro.deployit.server.jetty;

import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.util.SslFactoryBuilder;

import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.http.HttpCompliance;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.embedded.jetty.JettyServerCustomizer;

class JettyServerConnector {

    public static JettyServerCustomizer create(ServerConfiguration serverConfiguration) {
        return jettyServer -> {
            // Caps the wait for graceful shutdown at 1000 ms.
            jettyServer.setStopTimeout(1000);

            ServerConnector connector;
            if (serverConfiguration.isSsl()) {
                logger.debug("Setting up Jetty to use SSL");

                SslContextFactory.Server sslContextFactory = SslFactoryBuilder.build(serverConfiguration);
                HttpConnectionFactory httpConnectionFactory = getHttpConnectionFactory();
                // TLS is negotiated first, then the decrypted bytes go to the HTTP factory.
                connector = new ServerConnector(jettyServer, sslContextFactory, httpConnectionFactory);
            } else {
                HttpConnectionFactory httpConnectionFactory = getHttpConnectionFactory();
                connector = new ServerConnector(jettyServer, httpConnectionFactory);
            }
            connector.setIdleTimeout(serverConfiguration.getHttpIdleTimeoutMillis());
            connector.setHost(serverConfiguration.getHttpBindAddress());
            connector.setPort(serverConfiguration.getHttpPort());

            // setConnectors discards any connector Spring already configured, so only this one
            // listens.
            ServerConnector[] serverConnectors = new ServerConnector[]{connector};
            jettyServer.setConnectors(serverConnectors);

            logger.info("Connector listen {} on {}:{}", serverConfiguration.isSsl() ? "secure" : "no-secure", connector.getHost(), connector.getPort());
        };
    }

    private static HttpConnectionFactory getHttpConnectionFactory() {
        HttpConfiguration httpConfiguration = new HttpConfiguration();
        // The first true enables the SNI host check. 365 days converts to 31536000 seconds, which
        // is sent as the HSTS max-age with includeSubDomains on secure requests.
        httpConfiguration.addCustomizer(new SecureRequestCustomizer(true, TimeUnit.SECONDS.convert(365, TimeUnit.DAYS), true));
        HttpConnectionFactory httpConnectionFactory = new HttpConnectionFactory(httpConfiguration, HttpCompliance.RFC2616);
        // Keeps the Jetty version out of the Server response header.
        httpConnectionFactory.getHttpConfiguration().setSendServerVersion(false);
        return httpConnectionFactory;
    }

    private static final Logger logger = LoggerFactory.getLogger(JettyServerConnector.class);
}
