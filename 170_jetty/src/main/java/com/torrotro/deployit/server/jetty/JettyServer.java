/*
 * Prepares the embedded Jetty server just before Spring Boot builds it. It registers the Bouncy
 * Castle security provider, materializes plugins and refreshes the plugin class loader, and
 * reboots the local type system from the type defaults path. It then checks that the HTTP port is
 * free, and finally sets the context path, port, thread pool and connector customizer on the
 * factory. If the port is taken, the process exits with status 1 and the factory is never
 * configured.
 */
package com.torrotro.deployit.server.jetty;

import ai.digital.deploy.core.common.XldServerPaths;

import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.booter.local.GlobalContextManager;
import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.deployit.local.message.MessageService;
import com.torrotro.plugin.classloader.PluginClassLoader;
import com.torrotro.plugin.manager.materializer.PluginsMaterializer;

import java.net.ServerSocket;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.embedded.jetty.JettyServerCustomizer;
import org.springframework.boot.web.embedded.jetty.JettyServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.stereotype.Component;

@Component
public class JettyServer implements WebServerFactoryCustomizer<JettyServletWebServerFactory> {
    private static final Logger logger = LoggerFactory.getLogger(JettyServer.class);

    @Autowired
    private MessageService deployMessageService;

    @Autowired
    private ServerConfiguration serverConfiguration;

    @Autowired
    private PluginsMaterializer pluginsMaterializer;

    @Autowired
    private GlobalContextManager globalContextManager;

    @Override
    public void customize(JettyServletWebServerFactory factory) {
        int port = serverConfiguration.getHttpPort();
        String webContextRoot = serverConfiguration.getWebContextRoot();

        // Security.addProvider returns -1 without adding anything when a provider with the same
        // name is already installed, so calling this again does not register a duplicate.
        Security.addProvider(new BouncyCastleProvider());

        materializePluginsAndRefreshClassloader();

        LocalBooter.reboot(XldServerPaths.TYPE_DEFAULTS(), globalContextManager);

        // Exit early when another process already holds the HTTP port
        if (!portIsAvailable()) {
            String name = deployMessageService.getMessage("xl.deploy.server");
            logger.error("Cannot start {}; port {} already in use.", name, port);
            logger.error("Perhaps another instance of {} is running.", name);
            // Ends the whole JVM instead of throwing, so Spring never reaches the factory settings
            // below.
            System.exit(1);
        }

        because_debug: {
            if (logger.isDebugEnabled()) {
                logger.debug("Setting up Jetty server on port {} with context root {} using package {} for document root.",
                        port, webContextRoot, "web");
            }
        }

        // A root such as "/deployit" is applied, while null, blank or "/" leaves the factory's
        // default context path.
        if (hasNonDefaultContextRoot()) {
            factory.setContextPath(webContextRoot);
        }

        factory.setPort(port);
        // Jetty's QueuedThreadPool constructor takes the maximum first and the minimum second.
        factory.setThreadPool(buildThreadPool());

        factory.addServerCustomizers(JettyServerConnector.create(serverConfiguration));
    }

    /**
     * Classpath roots are cleared before materializing and directories are rescanned after it.
     * When the context loader is not a PluginClassLoader, only the materialization runs.
     */
    private void materializePluginsAndRefreshClassloader() {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        if (classLoader instanceof PluginClassLoader) {
            ((PluginClassLoader)classLoader).clearClasspathRoots();
        }

        pluginsMaterializer.materializePlugins();

        if (classLoader instanceof PluginClassLoader) {
            ((PluginClassLoader)classLoader).refreshDirs();
        }
    }

    private boolean hasNonDefaultContextRoot() {
        String webContextRoot = serverConfiguration.getWebContextRoot();
        return webContextRoot != null && !webContextRoot.isBlank() && !webContextRoot.equals("/");
    }

    private QueuedThreadPool buildThreadPool() {
        return new QueuedThreadPool(serverConfiguration.getMaxThreads(), serverConfiguration.getMinThreads());
    }

    /**
     * Binds and immediately closes a socket on the configured port. Any exception, including a
     * permission error, is reported as the port being unavailable.
     */
    private boolean portIsAvailable() {
        try(ServerSocket socket = new ServerSocket(serverConfiguration.getHttpPort())) {
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
