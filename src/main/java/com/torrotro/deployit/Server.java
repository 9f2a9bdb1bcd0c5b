/*
 * Builds and runs an embedded Jetty web server around the platform core. The static start entry
 * loads the configuration and picks the repository keystore password. It then initializes password
 * encryption, saves any changed configuration, and constructs and starts a Server. The constructor
 * installs the BouncyCastle provider and probes the HTTP port; if the port is taken the process
 * exits. Otherwise it builds the connector and web app context, boots plugins, and wires Spring,
 * the access log, the post-authentication filters and the REST dispatcher, in that order. A static
 * latch released by ShutdownEvent, and a JVM shutdown hook, both lead to the synchronized stop.
 */
package com.torrotro.deployit;

import akka.actor.ActorSystem;
import akka.actor.Address;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.tqdev.metrics.core.MetricRegistry;
import com.tqdev.metrics.http.MeasureRequestPathFilter;
import com.tqdev.metrics.jetty.InstrumentedHandler;
import com.torrotro.deployit.booter.local.GlobalContextManager;
import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.deployit.engine.spi.event.SystemStartedEvent;
import com.torrotro.deployit.errors.LicenseMissingErrorHandler;
import com.torrotro.deployit.event.EventBusHolder;
import com.torrotro.deployit.event.ShutdownEvent;
import com.torrotro.deployit.hotstandby.HotStandbyActorSystem;
import com.torrotro.deployit.jetty.ClassPathResourceContentServlet;
import com.torrotro.deployit.jetty.DeployitSpringContextLoaderListener;
import com.torrotro.deployit.jetty.MaintenanceModeFilter;
import com.torrotro.deployit.jetty.NoOptionsFilter;
import com.torrotro.deployit.jetty.RequestHeadersEncodedAsParametersFilter;
import com.torrotro.deployit.mcp.McpServlet;
import com.torrotro.deployit.tasksystem.TaskActorSystem;
import com.torrotro.deployit.util.DeployitKeyStoreException;
import com.torrotro.deployit.util.DeployitKeys;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.license.LicenseRegistrationServlet;
import com.torrotro.xlplatform.endpoints.servlet.AkkaStreamServletInitializer;
import com.torrotro.xlplatform.endpoints.servlet.FlexAkkaStreamServlet;

import java.net.ServerSocket;
import java.security.Security;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.MultipartConfigElement;
import javax.servlet.DispatcherType;
import javax.servlet.SessionTrackingMode;

import nl.javadude.t2bus.Subscribe;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.eclipse.jetty.http.HttpCompliance;
import org.eclipse.jetty.jndi.NamingUtil;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.webapp.WebAppContext;
import org.jboss.resteasy.plugins.server.servlet.ResteasyBootstrap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.filter.CharacterEncodingFilter;
import org.springframework.web.filter.DelegatingFilterProxy;
import org.springframework.web.filter.ShallowEtagHeaderFilter;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Wrapper for the Jetty webserver. Loads the platform core into an embedded Jetty server,
 * and configures the server for the particular configuration it is attached to.
 *
 *     Static resources are served from the classpath by {@link ClassPathResourceContentServlet}.
 */
public class Server {

    /**
     * Key that marks the Spring context configuration file(s) for the webapplication context.
     */
    private static final String SPRING_CTX_CFG_LOCATION_KEY = "contextConfigLocation";

    /**
     * The config uses wildcards to find config files on the classpath, *not* on the file system!
     */
    private static final String SPRING_CONFIG = "classpath:spring/deployit-context.xml,classpath:deployit-security.xml,classpath*:hotfix-context.xml";

    /**
     * Context path under which the REST servlets are mapped.
     */
    private static final String CONTEXT_PATH = "deployit";

    private final ServerConfiguration serverConfiguration;
    private final String name;
    private final String springConfig;
    private final String contextPath;
    private final ServerLaunchOptions launchOptions;
    /**
     * Shared state object, registered on the event bus next to this server when start runs.
     */
    private final ServerState serverState = ServerState.getInstance();

    /**
     * Both stay null until setupJetty assigns them; every later setup step adds to contextRoot, so
     * setupJetty has to run first.
     */
    private org.eclipse.jetty.server.Server jettyServer;
    private WebAppContext contextRoot;

    /**
     * Call order matters: setupJetty creates the context that the other steps configure. Filters
     * are chained in the order they are added, so the filters from setupJetty come before the
     * Spring security chain, and the post-authentication filters come after it.
     */
    public Server(String name, ServerConfiguration configuration, ServerLaunchOptions launchOptions) {
        this.serverConfiguration = configuration;
        this.name = name;
        this.launchOptions = launchOptions;
        this.springConfig = SPRING_CONFIG;
        this.contextPath = CONTEXT_PATH;

        // The JCA ignores a provider that is already installed, so constructing a second Server
        // does not register BouncyCastle twice.
        Security.addProvider(new BouncyCastleProvider());

        if (portIsAvailable()) {
            setupJetty();
            bootPlugins();
            setupSpring();
            setupAccessLog();
            setupAfterAuthFilters();
            setupRest();
        } else {
            logger.error("Cannot start {}; port {} already in use.", name, serverConfiguration.getHttpPort());
            logger.error("Perhaps another instance of {} is running.", name);
            // Ends the JVM with status 1, so a constructor that fails the port check never
            // returns.
            System.exit(1);
        }
    }

    /**
     * Probes by binding a ServerSocket on the configured port on every local address, then closing
     * it. Any exception, such as the port being in use, lacking permission or an out-of-range
     * port, is reported as unavailable.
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

    private void setupJetty() {
        final int port = serverConfiguration.getHttpPort();
        final String webContextRoot = serverConfiguration.getWebContextRoot();
        final String documentRootPackage = "web";

        if (logger.isDebugEnabled()) {
            logger.debug("Setting up Jetty server on port {} with context root {} using package {} for document root.", port, webContextRoot, documentRootPackage);
        }

        // Jetty takes its thread pool in the Server constructor, so the pool is built before the
        // server.
        jettyServer = new org.eclipse.jetty.server.Server(buildThreadPool());

        ServerConnector connector;

        if (serverConfiguration.isSsl()) {
            logger.debug("Setting up Jetty to use SSL");
            SslContextFactory sslContextFactory = new SslContextFactory();
            sslContextFactory.setKeyStorePath(serverConfiguration
                    .getKeyStorePath());
            sslContextFactory.setKeyStorePassword(serverConfiguration.getKeyStorePassword());
            sslContextFactory.setKeyManagerPassword(serverConfiguration.getKeyStoreKeyPassword());
            String keyStoreType = serverConfiguration.getKeyStoreType();
            // The keystore type is only overridden when one is configured; a null value keeps the
            // factory's default type.
            if (keyStoreType != null) {
                sslContextFactory.setKeyStoreType(keyStoreType);
            }
            // Excludes every cipher suite whose name ends in _MD5, _SHA or _SHA1.
            sslContextFactory.setExcludeCipherSuites("^.*_(MD5|SHA|SHA1)$");
            String protocol = serverConfiguration.getSslProtocol();
            // A blank protocol keeps the factory default; for example, " " trims to empty and is
            // ignored.
            if (!Strings.nullToEmpty(protocol).trim().isEmpty()) {
                sslContextFactory.setProtocol(protocol);
            }
            // Both branches use the same kind of HTTP factory. In the SSL branch Jetty puts a TLS
            // connection factory in front of it.
            HttpConnectionFactory httpConnectionFactory = getHttpConnectionFactory();
            connector = new ServerConnector(jettyServer, sslContextFactory, httpConnectionFactory);

        } else {
            HttpConnectionFactory httpConnectionFactory = getHttpConnectionFactory();
            connector = new ServerConnector(jettyServer, httpConnectionFactory);
        }
        // The idle timeout is in milliseconds. A null bind address makes Jetty listen on all
        // interfaces.
        connector.setIdleTimeout(serverConfiguration.getHttpIdleTimeoutMillis());
        connector.setHost(serverConfiguration.getHttpBindAddress());
        connector.setPort(port);
        logger.info("Connector listen {} on {}:{}", serverConfiguration.isSsl() ? "secure": "no-secure", connector.getHost(), connector.getPort());

        jettyServer.addConnector(connector);

        // Jetty allows up to 1000 ms for a graceful stop before it forces connections closed.
        jettyServer.setStopTimeout(1000);

        final ErrorHandler errorHandler = new CustomErrorHandler(new RootPageMissingErrorHandler(serverConfiguration.getWebWelcomePage()),
                new LicenseMissingErrorHandler());
        // Keeps stack traces out of the error pages sent to clients.
        errorHandler.setShowStacks(false);

        contextRoot = new WebAppContext(jettyServer, webContextRoot, newSessionHandler(), new ConstraintSecurityHandler(), new ServletHandler(), errorHandler, 0);
        // Wraps the context's handler chain so that request metrics go to the shared registry.
        contextRoot.insertHandler(new InstrumentedHandler(MetricRegistry.getInstance()));

        contextRoot.addFilter(MeasureRequestPathFilter.class, "*", EnumSet.of(DispatcherType.REQUEST))
                .setInitParameter("contentTypes", "application/json|text/html|text/xml|application/xml");
        contextRoot.addFilter(com.torrotro.license.LicenseValidationFilter.class, "/" + CONTEXT_PATH + "/*", EnumSet.of(DispatcherType.REQUEST))
                .setInitParameter("whiteListedPaths", "");
        contextRoot.addFilter(NoOptionsFilter.class, "*", EnumSet.of(DispatcherType.REQUEST));

        // The forward filter is only registered when a welcome page is configured. It is mapped to
        // "/" alone, with the page as its forward target.
        if (serverConfiguration.getWebWelcomePage() != null) {
            contextRoot.addFilter(RootPageForwardFilter.class, "/", EnumSet.of(DispatcherType.REQUEST))
                    .setInitParameter("ForwardTarget", serverConfiguration.getWebWelcomePage());
        }

        // The same filter class is registered twice, once for reports and once for repository
        // paths; no other REST path gets it.
        contextRoot.addFilter(RequestHeadersEncodedAsParametersFilter.class, "/deployit/reports/*",
                EnumSet.of(DispatcherType.REQUEST));
        contextRoot.addFilter(RequestHeadersEncodedAsParametersFilter.class, "/deployit/repository/*",
                EnumSet.of(DispatcherType.REQUEST));

        // The context uses the caller's class loader, so "classpath:" Spring locations and
        // classpath resources resolve from the same loader as the server code.
        contextRoot.setClassLoader(Thread.currentThread().getContextClassLoader());

        // The extension API servlet is asynchronous and serves everything under /api/. The
        // listener added just below initializes the stream servlet side when the context starts.
        ServletHolder extensionApiServletHolder = new ServletHolder(FlexAkkaStreamServlet.class);
        extensionApiServletHolder.setDisplayName("ExtensionApiConnectorServlet");
        extensionApiServletHolder.setAsyncSupported(true);
        contextRoot.addEventListener(new AkkaStreamServletInitializer());
        contextRoot.addServlet(extensionApiServletHolder, "/api/*");
        // Mapped to the exact path /deployit/mcp, not a prefix.
        contextRoot.addServlet(McpServlet.class, "/" + CONTEXT_PATH + "/mcp");

        // ETag generation for metadata responses is wrapped so that it only applies under the
        // application/json Accept-header condition.
        contextRoot.addFilter(new FilterHolder(new AcceptHeaderConditionalFilter(new ShallowEtagHeaderFilter(), "application/json")), "/deployit/metadata/*",
                EnumSet.of(DispatcherType.REQUEST));

        contextRoot.addFilter(NoCacheFilter.class, "/", EnumSet.of(DispatcherType.REQUEST));

        // forceEncoding makes UTF-8 override any encoding the request declares.
        contextRoot.addFilter(CharacterEncodingFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST)).setInitParameters(
                new HashMap<String, String>() {{
                    put("encoding", Charsets.UTF_8.name());
                    put("forceEncoding", "true");
                }});

        // The license registration servlet gets its display name, logo and activation address as
        // init parameters and is served under /productregistration/.
        ServletHolder registrationServletHolder = new ServletHolder(LicenseRegistrationServlet.class);
        registrationServletHolder.setInitParameter("productName", "XL Deploy");
        registrationServletHolder.setInitParameter("productLogoUrl", "images/xl_deploy_logo_green.svg");
        registrationServletHolder.setInitParameter("activationUrl", "https://vendor.example/products/deploy/trial/activation");
        // The embedded context does not read @MultipartConfig, so the upload form's part is configured here.
        registrationServletHolder.getRegistration().setMultipartConfig(new MultipartConfigElement(""));
        contextRoot.addServlet(registrationServletHolder, "/productregistration/*");
        // Mapped to the exact path /deployit/dsConnectionTest.
        contextRoot.addServlet(DsConnectionTestServlet.class, "/" + CONTEXT_PATH + "/dsConnectionTest");
        // Once Spring has made it, the main data source is bound in the context's JNDI as java:comp/env/jdbc/main.
        contextRoot.addLifeCycleListener(new AbstractLifeCycle.AbstractLifeCycleListener() {
            @Override
            public void lifeCycleStarted(LifeCycle context) {
                WebApplicationContext wac = WebApplicationContextUtils.getWebApplicationContext(contextRoot.getServletContext());
                try {
                    // When no Spring web context is attached to the servlet context, nothing is
                    // bound. A naming failure escapes the lifecycle callback as an
                    // IllegalStateException.
                    if (wac != null) NamingUtil.bind(new InitialContext(), "java:comp/env/jdbc/main", wac.getBean("mainDataSource"));
                } catch (NamingException e) {
                    throw new IllegalStateException("Cannot bind the main data source in JNDI", e);
                }
            }
        });

        // Trailing "/" is to make sure this servlet matches all requests that no other servlet is responsible for
        ServletHolder defaultServletHolder = new ServletHolder();
        // Serves static files from the classpath package "web". With dirAllowed set to false,
        // directory listings are not generated.
        defaultServletHolder.setServlet(new ClassPathResourceContentServlet(documentRootPackage));
        defaultServletHolder.setInitParameter("dirAllowed", "false");
        contextRoot.addServlet(defaultServletHolder, "/");
    }

    /**
     * Each call returns a new factory in RFC 2616 compliance mode. The Server version header is
     * left out of responses.
     */
    private HttpConnectionFactory getHttpConnectionFactory() {
        HttpConnectionFactory httpConnectionFactory = new HttpConnectionFactory(new HttpConfiguration(), HttpCompliance.RFC2616);
        httpConnectionFactory.getHttpConfiguration().setSendServerVersion(false);
        return httpConnectionFactory;
    }

    private void setupAccessLog() {
        RequestLogHandler requestLogHandler = new RequestLogHandler();
        // The access log configuration path is relative to the process working directory.
        XLRequestLogImpl requestLogger = new XLRequestLogImpl("conf/logback-access.xml");
        requestLogHandler.setRequestLog(requestLogger);
        // Inserted into the context's handler chain after the metrics handler was inserted in
        // setupJetty.
        contextRoot.insertHandler(requestLogHandler);
    }

    /**
     * Sessions are tracked only by a cookie named SESSION_XLD, which scripts cannot read because
     * it is HttpOnly.
     */
    private SessionHandler newSessionHandler() {
        SessionHandler sessionHandler = new SessionHandler();
        sessionHandler.setSessionTrackingModes(EnumSet.of(SessionTrackingMode.COOKIE));
        sessionHandler.setSessionCookie("SESSION_XLD");
        sessionHandler.setHttpOnly(true);

        // Without SSL, the secure flag of the session cookie is taken from the configuration

        if (!serverConfiguration.isSsl()) {
            // With SSL on, the secure flag is not set here, so the SessionHandler default applies.
            sessionHandler.getSessionCookieConfig().setSecure(serverConfiguration.isSecureCookieEnabled());
        }

        return sessionHandler;
    }

    private QueuedThreadPool buildThreadPool() {
        // QueuedThreadPool takes the maximum first and the minimum second.
        return new QueuedThreadPool(serverConfiguration.getMaxThreads(), serverConfiguration.getMinThreads());
    }

    private static void bootPlugins() {
        // Static and independent of instance state. The constructor calls it after setupJetty and
        // before setupSpring, so plugin types are booted before the Spring parameters are set.
        LocalBooter.reboot(XldServerPaths.TYPE_DEFAULTS, new GlobalContextManager());
    }

    private void setupAfterAuthFilters() {
        // Added after springSecurityFilterChain, so for overlapping paths the maintenance check
        // runs after authentication. Its forbidden paths and context root come from the
        // configuration.
        FilterHolder maintenanceFilterHolder = contextRoot.addFilter(MaintenanceModeFilter.class, "*", EnumSet.of(DispatcherType.REQUEST));
        maintenanceFilterHolder.setInitParameter("maintenance.forbidden_paths", serverConfiguration.getMaintenanceForbiddenRequests());
        maintenanceFilterHolder.setInitParameter("maintenance.context_root", serverConfiguration.getWebContextRoot());

        // The license expiry check covers everything under /deployit/ and runs after the security
        // chain.
        contextRoot.addFilter(LicenseExpiryCheckFilter.class, "/deployit/*", EnumSet.of(DispatcherType.REQUEST));
    }

    private void setupSpring() {
        // The static configuration and launch options instances are set here, before start brings
        // up the Spring context.
        ServerConfiguration.setInstance(serverConfiguration);
        ServerLaunchOptions.setInstance(launchOptions);

        Map<String, String> params = contextRoot.getInitParams();
        params.put(SPRING_CTX_CFG_LOCATION_KEY, springConfig);
        // Spring's context loader reads contextConfigLocation and contextClass from these context
        // init parameters when the web application starts.
        params.put("contextClass", XLWebApplicationContext.class.getName());

        if (logger.isDebugEnabled()) {
            logger.debug("Using Spring configuration - " + params.get(SPRING_CTX_CFG_LOCATION_KEY));
        }

        // DelegatingFilterProxy looks up the Spring bean whose name matches the filter name, so
        // the name must stay springSecurityFilterChain. The single holder is then mapped to six
        // patterns.
        FilterHolder filter = new FilterHolder(DelegatingFilterProxy.class);
        filter.setName("springSecurityFilterChain");
        contextRoot.addFilter(filter, "/", EnumSet.of(DispatcherType.REQUEST));
        contextRoot.addFilter(filter, "/login", EnumSet.of(DispatcherType.REQUEST));
        contextRoot.addFilter(filter, "/login/*", EnumSet.of(DispatcherType.REQUEST));
        contextRoot.addFilter(filter, "/logout", EnumSet.of(DispatcherType.REQUEST));
        contextRoot.addFilter(filter, "/" + contextPath + "/*", EnumSet.of(DispatcherType.REQUEST));
        contextRoot.addFilter(filter, "/api/*", EnumSet.of(DispatcherType.REQUEST));
    }

    private void setupRest() {
        // Context listeners are notified in the order they are registered, so the RESTEasy
        // bootstrap runs before the Spring context loader.
        contextRoot.addEventListener(new ResteasyBootstrap());
        contextRoot.addEventListener(new DeployitSpringContextLoaderListener());

        ServletHolder servletHolder = new ServletHolder(DispatcherServlet.class);
        servletHolder.getInitParameters().put("contextConfigLocation", "classpath:spring/deployit-spring-web.xml");
        // An init order of 1 makes Jetty create the DispatcherServlet at startup rather than on
        // the first request. It loads its own web configuration.
        servletHolder.setInitOrder(1);

        // RESTEasy strips the /deployit prefix before matching resources, which lines up with the
        // servlet mapping below. Entity reference expansion in XML documents is turned off.
        contextRoot.getInitParams().put("resteasy.servlet.mapping.prefix", "/" + contextPath);
        contextRoot.getInitParams().put("resteasy.document.expand.entity.references", "false");
        contextRoot.addServlet(servletHolder, "/" + contextPath + "/*");
        contextRoot.setResourceBase(".");
    }

    private void setupHotStandby(WebApplicationContext wac) {
        // The actor system is created as an autowired bean from the started Spring context and
        // booted right away.
        HotStandbyActorSystem hotStandbyActorSystem = wac.getAutowireCapableBeanFactory().createBean(HotStandbyActorSystem.class);
        hotStandbyActorSystem.boot();
    }

    private void setupSessionTimeout() {
        // Converts minutes to seconds and narrows the result to int; for example, 30 minutes gives
        // 1800 seconds of inactivity before a session expires.
        int sessionTimeoutSeconds = (int) TimeUnit.MINUTES.toSeconds(this.serverConfiguration.getClientSessionTimeoutMinutes());
        contextRoot.getSessionHandler().setMaxInactiveInterval(sessionTimeoutSeconds);
    }

    /**
     * Jetty starts first. The session timeout, the Spring initialization check and hot standby all
     * need the started context, and the shutdown thread and hook are only installed once all of
     * these succeed. Any exception is logged and leads to stop instead of propagating.
     */
    private void start() {
        try {
            EventBusHolder.register(serverState);
            EventBusHolder.register(this);
            if (logger.isDebugEnabled()) {
                logger.debug("Starting Jetty");
            }
            jettyServer.start();
            setupSessionTimeout();
            DeployitSpringContextLoaderListener.checkCorrectlyInitialized();
            setupHotStandby(DeployitSpringContextLoaderListener.getWebApplicationContext());
            if (logger.isDebugEnabled()) {
                logger.debug("Jetty started");
            }
            createShutdownEventThreadAndShutdownHook();
            // Publishing this event triggers startListener, because this instance was registered
            // on the bus above.
            EventBusHolder.publish(new SystemStartedEvent());
        } catch (Exception ex) {
            logger.error("Error occurred while starting Jetty", ex);
            stop();
        }
    }

    /**
     * Synchronized because both the shutdown-event thread and the JVM hook can call it. The
     * isRunning check makes a second call do nothing.
     */
    private synchronized void stop() {
        if (jettyServer.isRunning()) {
            logger.info("Shutting down {}.", name);
            try {
                jettyServer.stop();
                logger.info("{} has shut down.", name);
            } catch (Exception ex) {
                logger.error("Error occurred while trying to stop Jetty", ex);
            }
        }
    }

    public WebAppContext getContextRoot() {
        return contextRoot;
    }

    @Subscribe
    public void startListener(SystemStartedEvent event) {
        logger.info("{} has started.", name);

        printRemotingAddress();

        logger.info("You can now point your browser to {}", serverConfiguration.getServerUrl());
    }

    private void printRemotingAddress() {
        ActorSystem actorSystem = TaskActorSystem.actorSystem();

        // Nothing is printed for in-process workers. The config lookup throws if the
        // xl.task.in-process-worker key is absent.
        if (!actorSystem.settings().config().getBoolean("xl.task.in-process-worker")) {
            Address defaultAddress = actorSystem.provider().getDefaultAddress();

            if (defaultAddress.host().isDefined()) {
                // The address is only logged when the actor system has a host, for example for
                // remoting.
                logger.info("External workers can connect to {}:{}", defaultAddress.host().get(), defaultAddress.port().get());
            }
        }
    }

    /**
     * Static, so every Server instance shares it. The first ShutdownEvent releases it, and later
     * countDown calls have no effect.
     */
    private static final CountDownLatch shutdownLatch = new CountDownLatch(1);

    private void createShutdownEventThreadAndShutdownHook() {
        // Blocks until the latch opens. The new thread inherits the daemon status of the thread
        // that called start.
        Thread shutdownEventThread = new Thread(() -> {
            try {
                shutdownLatch.await();          // Wait for a shutdown event and then cause stop to be invoked
            } catch (InterruptedException e) {
                // An interrupt restores the flag and falls through, so stop still runs.
                Thread.currentThread().interrupt();
            }

            logger.error("Shutting down {} because a shutdown event was received.", name);
            Server.this.stop();
        });
        shutdownEventThread.start();

        // Runs when the JVM terminates. If the event thread has already stopped Jetty, this call
        // does nothing.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            logger.error("Shutting down {} from the JVM shutdown hook because the process is being terminated.", name);
            stop();
        }));
    }

    @Subscribe
    public void shutdownListener(ShutdownEvent event) {
        logger.trace("Received shutdown event.");
        shutdownLatch.countDown();
    }

    /**
     * A keystore password from the launch options takes precedence over the configured one. If the
     * encryption key cannot be loaded, a message goes to standard output and the method returns
     * without creating a server.
     */
    static void start(final String name, ServerLaunchOptions launchOptions, ServerConfigFile configFile) {

        ServerConfiguration config = configFile.loadConfig(false, false);

        String repositoryKeyStorePassword = null;
        if (launchOptions.getRepositoryKeystorePassword() != null) {
            repositoryKeyStorePassword = launchOptions.getRepositoryKeystorePassword();
        } else {
            repositoryKeyStorePassword = config.getRepositoryKeyStorePassword();
        }

        try {
            SecretKey passwordEncryptionKey = DeployitKeys.getPasswordEncryptionKey(repositoryKeyStorePassword);
            PasswordEncrypter.init(passwordEncryptionKey);
        } catch (DeployitKeyStoreException e) {
            System.out.println("Could not load the encryption key. " + name + " will not start.");
            return;
        }

        // Encrypted passwords are loaded only after PasswordEncrypter has been initialized with
        // the key.
        config.loadEncryptedPasswords();

        // Any changes made while loading are written back before the server is constructed.
        configFile.saveDirtyConfiguration(config);

        Server startableServer = new Server(name, config, launchOptions);
        startableServer.start();
    }

    private final static Logger logger = LoggerFactory.getLogger(Server.class);

}
