/*
 * Spring Boot calls customize on the Jetty factory before the server is built. It registers
 * BouncyCastle as a security provider and, when allowed, re-syncs plugins into the plugin class
 * loader. It then reboots the local type system and exits the JVM if the HTTP port cannot be
 * bound. Only then are the context path, port, thread pool and connectors set from
 * ServerConfiguration. The order means plugins are refreshed before LocalBooter.reboot runs, and
 * nothing is set on the factory if the port check fails.
 */
package com.torrotro.deployit.server.jetty;

import ai.digital.deploy.core.common.XldServerPaths;

import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.booter.local.GlobalContextManager;
import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.deployit.local.message.MessageService;
import com.torrotro.plugin.classloader.PluginClassLoader;
import com.torrotro.plugin.manager.startup.PluginSynchronizer;
import com.torrotro.plugin.manager.startup.SynchronizationCondition;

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
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Customizes the embedded Jetty server factory: port, context root, thread pool and connectors.
 */
@Component
public class JettyServer implements WebServerFactoryCustomizer<JettyServletWebServerFactory> {

	@Autowired
	private MessageService deployMessageService;

	@Autowired
	private ServerConfiguration serverConfiguration;

	@Autowired
	private PluginSynchronizer pluginSynchronizer;

	@Autowired
	private GlobalContextManager globalContextManager;

	@Autowired
	private JdbcTemplate jdbcTemplate;

	/**
	 * Passed to SynchronizationCondition together with the JdbcTemplate.
	 */
	private final String DEPLOYIT = "deployit";

	@Override
	public void customize(JettyServletWebServerFactory factory) {
		int port = serverConfiguration.getHttpPort();
		String webContextRoot = serverConfiguration.getWebContextRoot();

		// Security.addProvider does nothing and returns -1 if a provider with the same name is
		// already installed, so repeated customize calls add no duplicates.
		Security.addProvider(new BouncyCastleProvider());

		syncPluginsAndRefreshClassloader();

		LocalBooter.reboot(XldServerPaths.TYPE_DEFAULTS(), globalContextManager);

		// The process ends with status 1 before the factory is changed, after logging the product
		// name and port.
		if (!portIsAvailable()) {
			String name = deployMessageService.getMessage("xl.deploy.server");
			logger.error("Cannot start {}; port {} already in use.", name, port);
			logger.error("Perhaps another instance of {} is running.", name);

			System.exit(1);
		}

		if (logger.isDebugEnabled())
			logger.debug("Setting up Jetty server on port {} with context root {} using package {} for document root.", port, webContextRoot, "web");

		// A blank or "/" context root leaves the factory's context path unchanged.
		if (hasNonDefaultContextRoot()) {
			factory.setContextPath(webContextRoot);
		}
		factory.setPort(port);
		factory.setThreadPool(buildThreadPool());
		// Connector setup is handed to JettyServerConnector through a server customizer that runs
		// when the Jetty server is created.
		factory.addServerCustomizers(JettyServerConnector.create(serverConfiguration));
	}

	/**
	 * Syncs only when the database-backed condition says to and the thread's context class loader
	 * is a PluginClassLoader. Classpath roots are cleared before the sync and the directories are
	 * rescanned after it.
	 */
	private void syncPluginsAndRefreshClassloader() {
		var classLoader = Thread.currentThread().getContextClassLoader();
		final var syncSupportedByClassLoader = classLoader instanceof PluginClassLoader;
		final var shouldSync = new SynchronizationCondition(jdbcTemplate, DEPLOYIT).shouldSync();
		if ( shouldSync && syncSupportedByClassLoader ) {
			var cl = (PluginClassLoader) classLoader;
			cl.clearClasspathRoots();
			pluginSynchronizer.syncPlugins();
			cl.refreshDirs();
		}
	}

	/**
	 * For example, null or "  " gives false, "/" gives false, and "/deploy" gives true.
	 */
	private boolean hasNonDefaultContextRoot() {
        String webContextRoot = serverConfiguration.getWebContextRoot();
        if(webContextRoot == null || webContextRoot.isBlank())
            return false;
        return !webContextRoot.equals("/");
    }

    private QueuedThreadPool buildThreadPool(){
        // The QueuedThreadPool constructor takes the maximum first and the minimum second.
        return new QueuedThreadPool(serverConfiguration.getMaxThreads(), serverConfiguration.getMinThreads());
    }

	/**
	 * Binds a ServerSocket on the HTTP port on all interfaces and closes it at once. Any
	 * exception, such as a BindException when the port is taken, counts as unavailable.
	 */
	private boolean portIsAvailable() {
		try {
			ServerSocket socket = new ServerSocket(serverConfiguration.getHttpPort());
			socket.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static final Logger logger = LoggerFactory.getLogger(JettyServer.class);
}
