package com.torrotro.deployit;

import com.torrotro.deployit.core.api.resteasy.ResteasyHelper;
import com.torrotro.deployit.event.EventBus;
import com.torrotro.deployit.event.EventCallback;
import com.torrotro.deployit.event.ShutdownEvent;
import com.torrotro.deployit.jetty.ClassPathResourceContentServlet;
import com.torrotro.deployit.jetty.MethodOverrideFilter;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.jcr.Repository;
import javax.servlet.ServletContextEvent;

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.j2ee.JcrRemotingServlet;
import org.apache.jackrabbit.j2ee.SimpleWebdavServlet;
import org.mortbay.jetty.Handler;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.security.SslSocketConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.FilterHolder;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.thread.BoundedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.filter.DelegatingFilterProxy;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * The Deployit server. It configures and starts Jetty.
 */
public class Server {

    private final DeployItConfiguration deployItConfiguration;
    private org.mortbay.jetty.Server jettyServer;

    /**
     * Created in setupJetty and used by every later setup step; all servlets, filters and
     * listeners are attached to it.
     */
    private Context contextRoot;

    /**
     * Shared by all Server instances; with a count of one, the first requestShutdown releases it
     * and any later call has no further effect.
     */
    private static volatile CountDownLatch shutdownLatch = new CountDownLatch(1);

    private static final Logger logger;

    static {
        // Registered once when the class loads, so any ShutdownEvent published on the bus takes
        // the same path as a direct requestShutdown call.
        EventBus.registerForEvent(ShutdownEvent.class, new EventCallback<ShutdownEvent>() {
            @Override
            public void receive(ShutdownEvent event) {
                Server.requestShutdown();
            }
        });

        logger = LoggerFactory.getLogger(Server.class);
    }

    /**
     * A short-hand method that loads the configuration and proceeds to starting Jetty.
     */
    public static void start(DeployitOptions deployitOptions) {
        // Throws an Error when the configuration file is missing or invalid, so no server is built
        // in that case.
        DeployItConfiguration configuration = DeployItConfiguration.loadForUse();
        Server server = new Server(configuration, deployitOptions);
        server.start();
    }

    public Server(DeployItConfiguration configuration, DeployitOptions deployitOptions) {
        this.deployItConfiguration = configuration;
        // If the port is taken, the process exits with status 1 and no Jetty setup is done.
        if (portIsAvailable()) {
            setupJetty(deployitOptions);
            setupSpring();
            setupRest();
        } else {
            logger.error("Cannot start Deployit server, port " + this.deployItConfiguration.getHttpPort() + " already in use.");
            logger.error("Perhaps another instance of Deployit is running. If so, please shutdown the other instance of Deployit.");
            System.exit(1);
        }
    }

    private boolean portIsAvailable() {
        try {
            // Binding a socket and closing it at once tests whether the port is free; any
            // exception, including a bind failure, counts as the port being in use.
            ServerSocket socket = new ServerSocket(deployItConfiguration.getHttpPort());
            socket.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Starts the Jetty instance.
     */
    public void start() {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Starting Jetty");
            }
            // Exceptions from here on are caught and logged below, not rethrown, and in that case
            // no shutdown thread is started.
            this.jettyServer.start();
            if (logger.isDebugEnabled()) {
                logger.debug("Jetty started");
            }

            logger.info("The Deployit server has started.");
            logger.info("You can now point your browser to " + (deployItConfiguration.isSsl() ? "https" : "http") + "://localhost:" + deployItConfiguration.getHttpPort() + " or start the command line interface with \"cli.sh\" or \"cli.bat\"");

            // The thread blocks until shutdownLatch reaches zero and then stops Jetty; it is
            // created only after Jetty started without an exception.
            Thread shutdownServerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        shutdownLatch.await();
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and falls through, so an interrupt also
                        // leads to Jetty being stopped.
                        Thread.currentThread().interrupt();
                    }
                    if (logger.isDebugEnabled()) {
                        logger.debug("Stopping Jetty.");
                    }
                    try {
                        jettyServer.stop();
                        logger.info("Server stopped.");
                    } catch (Exception e) {
                        logger.error("Error occurred while trying to stop Jetty", e);
                    }
                }
            });
            shutdownServerThread.start();
        } catch (Exception e) {
            logger.error("Error occured while starting Jetty", e);
        }
    }

    private void setupJetty(DeployitOptions deployitOptions) {
        int port = this.deployItConfiguration.getHttpPort();
        String webContextRoot = DeployItConfiguration.DEFAULT_WEB_CONTEXT_ROOT;
        String documentRootPackage = DeployItConfiguration.DEFAULT_WEBCONTENT_PACKAGE;

        if (logger.isDebugEnabled()) {
            logger.debug("Setting up Jetty server on port " + port + " with context root " + webContextRoot + " using package " + documentRootPackage + " for document root.");
        }

        if (deployItConfiguration.isSsl()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Setting up Jetty to use SSL");
            }
            this.jettyServer = new org.mortbay.jetty.Server();

            // With SSL the host defaults to localhost when the jetty.host system property is
            // unset, and idle connections are closed after 30000 ms; the keystore passwords come
            // from the configuration getters, which return decoded values.
            SslSocketConnector connector = new SslSocketConnector();
            connector.setHost(System.getProperty("jetty.host", "localhost"));
            connector.setPort(port);
            logger.info("Connector listen secure on " + connector.getHost() + ":" + connector.getPort());
            connector.setMaxIdleTime(30000);
            connector.setKeystore(deployItConfiguration.getKeyStorePath());
            connector.setPassword(deployItConfiguration.getKeyStorePassword());
            connector.setKeyPassword(deployItConfiguration.getKeyStoreKeyPassword());
            String protocol = deployItConfiguration.getSslProtocol();
            // A blank ssl.protocol setting leaves the connector's own default protocol in place.
            if (!StringUtils.isBlank(protocol)) {
                connector.setProtocol(protocol);
            }
            this.jettyServer.addConnector(connector);
        } else {
            this.jettyServer = new org.mortbay.jetty.Server();

            SocketConnector connector = new SocketConnector();
            // No default is given in this branch, so the host is whatever jetty.host holds, and
            // null when the property is unset.
            connector.setHost(System.getProperty("jetty.host"));
            connector.setPort(port);
            logger.info("Connector listen no-secure on " + connector.getHost() + ":" + connector.getPort());
            this.jettyServer.addConnector(connector);
        }
        // Thread bounds come straight from the configuration; loadForUse validates them so that
        // min is above 0 and max is above min.
        BoundedThreadPool btp = new BoundedThreadPool();
        btp.setMinThreads(this.deployItConfiguration.getMinThreads());
        btp.setMaxThreads(this.deployItConfiguration.getMaxThreads());
        this.jettyServer.setThreadPool(btp);
        this.contextRoot = new Context(this.jettyServer, webContextRoot, Context.SESSIONS);
        this.contextRoot.addFilter(MethodOverrideFilter.class, "*", Handler.REQUEST);
        ServletHolder documentHolder = new ServletHolder();
        documentHolder.setServlet(new ClassPathResourceContentServlet(documentRootPackage));
        // Mapped to "/", this servlet serves content from the web package for any request that no
        // more specific mapping claims.
        this.contextRoot.addServlet(documentHolder, "/");

        if (deployitOptions.isTestModeEnabled()) {
            setupJackRabbitAccess();
        }
    }

    private void setupJackRabbitAccess() {
        // Both servlets look up the jcrRepository bean lazily in the Spring web application
        // context, which exists only after the ContextLoaderListener from setupSpring has run.
        ServletHolder holder = new ServletHolder(new JcrRemotingServlet() {
            @Override
            protected Repository getRepository() {
                WebApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
                return (Repository) context.getBean("jcrRepository");
            }
        });
        holder.setName("RepositoryAccessServlet");
        // One variable supplies both the init parameter and the mapping, so the two stay in step;
        // it is reassigned below for the WebDAV servlet.
        String repositoryPrefix = "/repository-test";
        holder.setInitParameter("resource-path-prefix", repositoryPrefix);
        this.contextRoot.addServlet(holder, repositoryPrefix + "/*");

        ServletHolder webdavHolder = new ServletHolder(new SimpleWebdavServlet() {
            @Override
            public Repository getRepository() {
                WebApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
                return (Repository) context.getBean("jcrRepository");
            }
        });
        webdavHolder.setName("Webdav");
        repositoryPrefix = "/repository";
        webdavHolder.setInitParameter("resource-path-prefix", repositoryPrefix);
        this.contextRoot.addServlet(webdavHolder, repositoryPrefix + "/*");
    }

    private void setupSpring() {
        Map<String, String> params = new HashMap<String, String>();
        // ContextLoaderListener reads this contextConfigLocation parameter to build the root
        // Spring context from spring/deployit-context.xml on the classpath.
        params.put(DeployItConfiguration.SPRING_CTX_CFG_LOCATION_KEY, DeployItConfiguration.SPRING_CONFIG);
        if (logger.isDebugEnabled()) {
            logger.debug("Using Spring configuration - " + params.get(DeployItConfiguration.SPRING_CTX_CFG_LOCATION_KEY));
        }
        this.contextRoot.setInitParams(params);
        // Any exception while building the root context is logged and ends the process with status
        // 1, so the server does not run without its Spring beans.
        this.contextRoot.addEventListener(new ContextLoaderListener() {
            @Override
            public void contextInitialized(ServletContextEvent event) {
                try {
                    super.contextInitialized(event);
                } catch (Exception exc) {
                    logger.error("Exception received while initializing the Spring context in the server. Exiting...");
                    System.exit(1);
                }
            }
        });
        FilterHolder filter = new FilterHolder(DelegatingFilterProxy.class);
        filter.setName("springSecurityFilterChain");
        this.contextRoot.addFilter(filter, "/deployit/*", Handler.REQUEST);
    }

    private void setupRest() {
        ServletHolder servletHolder = new ServletHolder(DispatcherServlet.class);
        servletHolder.setInitParameter("contextConfigLocation", "classpath:springmvc-servlet.xml");
        this.contextRoot.addServlet(servletHolder, "/deployit/*");
        this.contextRoot.setResourceBase(".");

        // Configures the RESTEasy provider factory with the two exception mappers; the value
        // returned by build() is not stored in this class.
        ResteasyHelper.buildDefaultResteasyProviderFactory().addExceptionMapper(DeployitExceptionMapper.class, UnhandledExceptionMapper.class).build();
    }

    public static void requestShutdown() {
        logger.info("Received message to shutdown the server.");
        shutdownLatch.countDown();
    }

    /**
     * True once requestShutdown has run at least once, since the latch starts at one.
     */
    public static boolean hasShutdownBeenrequested() {
        return shutdownLatch.getCount() == 0;
    }
}
