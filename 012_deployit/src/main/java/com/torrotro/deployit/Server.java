/*
 * Builds and runs an embedded Jetty web server that hosts a servlet application, its REST
 * endpoints and a Spring context, then keeps it alive until a shutdown event or JVM termination.
 * The static start method loads configuration, sets up password encryption and then constructs a
 * Server. The constructor checks that the HTTP port is free and wires the handlers, filters,
 * servlets and listeners onto one WebAppContext. The instance start method then launches Jetty,
 * boots hot standby from the started Spring context and arms the shutdown paths. The shutdown
 * event thread, the JVM hook and a failed start all funnel into the synchronized stop.
 */
package com.torrotro.deployit;

import com.google.common.base.Strings;
import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.deployit.core.rest.resteasy.Mime4jStorageProvider;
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
import com.torrotro.deployit.util.DeployitKeyStoreException;
import com.torrotro.deployit.util.DeployitKeys;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.license.LicenseRegistrationServlet;
import com.torrotro.xlplatform.endpoints.servlet.AkkaStreamServletInitializer;
import com.torrotro.xlplatform.endpoints.servlet.FlexAkkaStreamServlet;

import java.net.ServerSocket;
import java.security.Security;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.crypto.SecretKey;
import javax.servlet.DispatcherType;
import javax.servlet.SessionTrackingMode;

import nl.javadude.t2bus.Subscribe;

import org.apache.james.mime4j.storage.DefaultStorageProvider;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.webapp.WebAppContext;
import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;
import org.jboss.resteasy.plugins.server.servlet.ResteasyBootstrap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;

@SuppressWarnings({"PMD.BeanMembersShouldSerialize"})
public class Server {
    private static final String SPRING_CTX_CFG_LOCATION_KEY = "contextConfigLocation";
    // Comma-separated Spring locations; the classpath*: entry loads every matching hotfix file on
    // the classpath, including none.
    private static final String SPRING_CONFIG =
        "classpath:spring/deployit-context.xml,classpath:deployit-security.xml,classpath*:hotfix-context.xml";
    private final ServerConfiguration serverConfiguration;
    private final String name;
    private final String springConfig;
    private final String contextPath;
    private final ServerLaunchOptions launchOptions;

    // Registered on the event bus in start(), alongside this instance, so it receives the same
    // events.
    private final ServerState serverState = ServerState.getInstance();

    private org.eclipse.jetty.server.Server jettyServer;

    // Static, so it is shared by every Server in the JVM. It counts down once and then stays at
    // zero, so any later await returns at once.
    @SuppressWarnings({"PMD.DoNotUseThreads"})
    private static volatile CountDownLatch shutdownLatch = new CountDownLatch(1);

    // Created in setupJetty; every later setup step adds to it, so setupJetty must run first.
    private WebAppContext contextRoot;


    // A keystore password in the launch options wins over the configured one, and the configured
    // one is used only when the option is null. If the encryption key cannot be loaded, this
    // prints a message and returns without constructing or starting a server.
    public static void start(String name, ServerLaunchOptions launchOptions, ServerConfigFile configFile) {
        ServerConfiguration config = configFile.loadConfig(false, false);
        String repositoryKeyStorePassword;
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

        // Runs only after PasswordEncrypter.init has been given the key; then any changes are
        // written back before the server is built.
        config.loadEncryptedPasswords();
        configFile.saveDirtyConfiguration(config);
        Server server = new Server(name, config, launchOptions);
        server.start();
    }

    // Uses the default Spring locations and the default REST context path.
    public Server(String name, ServerConfiguration configuration, ServerLaunchOptions launchOptions) {
        this(name, configuration, launchOptions, SPRING_CONFIG, "deployit");
    }

    // Setup order matters: setupJetty creates contextRoot, which every later step dereferences,
    // and filter mappings on the same URL run in the order they are added. If the port is taken,
    // the process exits with status 1.
    public Server(String name, ServerConfiguration configuration, ServerLaunchOptions launchOptions, String springConfig, String contextPath) {
        this.serverConfiguration = configuration;
        this.name = name;
        this.launchOptions = launchOptions;
        this.springConfig = springConfig;
        this.contextPath = contextPath;
        
        // Add the BouncyCastle security provider
        Security.addProvider(new BouncyCastleProvider());
        
        // The checks and the setup steps below all run in the constructor, so a busy port ends the
        // JVM before start() is ever called.
        if (portIsAvailable()) {
            setupJetty();
            setupAccessLog();
            bootPlugins();
            setupSpring();
            setupMaintenanceFilter();
            setupRest();
        } else {
            logger.error("Cannot start {}; port {} already in use.", name, serverConfiguration.getHttpPort());
            logger.error("Perhaps another instance of {} is running.", name);
            System.exit(1);
        }
    }

    // Opens and at once closes a listening socket on the configured HTTP port. Any exception, not
    // only a bind failure, is reported as unavailable.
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
        int port = serverConfiguration.getHttpPort();
        String webContextRoot = serverConfiguration.getWebContextRoot();
        String documentRootPackage = "web";

        if (logger.isDebugEnabled()) {
            logger.debug("Setting up Jetty server on port {} with context root {} using package {} for document root.", new Object[]{port, webContextRoot, documentRootPackage});
        }

        // QueuedThreadPool takes the maximum first and the minimum second, as buildThreadPool
        // passes them.
        jettyServer = new org.eclipse.jetty.server.Server(buildThreadPool());

        final ServerConnector connector;
        if (serverConfiguration.isSsl()) {
            logger.debug("Setting up Jetty to use SSL");
            SslContextFactory sslContextFactory = new SslContextFactory();
            sslContextFactory.setKeyStorePath(serverConfiguration.getKeyStorePath());
            sslContextFactory.setKeyStorePassword(serverConfiguration.getKeyStorePassword());
            sslContextFactory.setKeyManagerPassword(serverConfiguration.getKeyStoreKeyPassword());
            // This drops suites whose names end in _MD5, _SHA or _SHA1. For example, a suite ending
            // "_SHA" is excluded, while one ending "_SHA256" is kept.
            sslContextFactory.setExcludeCipherSuites("^.*_(MD5|SHA|SHA1)$");
            String protocol = serverConfiguration.getSslProtocol();
            // A null, empty or whitespace-only protocol, such as " ", trims to empty and leaves
            // the factory's default protocol in place.
            if (!Strings.nullToEmpty(protocol).trim().isEmpty()) {
                sslContextFactory.setProtocol(protocol);
            }
            connector = new ServerConnector(jettyServer, sslContextFactory);
        } else {
            connector = new ServerConnector(jettyServer);
        }
        // Idle timeout, bind host and port apply to both the SSL and the plain connector.
        connector.setIdleTimeout(serverConfiguration.getHttpIdleTimeoutMillis());
        connector.setHost(serverConfiguration.getHttpBindAddress());
        connector.setPort(port);

        logger.info("Connector listen {} on {}:{}", serverConfiguration.isSsl() ? "secure" : "no-secure", connector.getHost(), connector.getPort());
        jettyServer.addConnector(connector);

        // Gives in-flight requests up to 1000 ms to finish when stop() is called.
        jettyServer.setStopTimeout(1000);

        // The license handler comes before the root-page handler in the array passed to
        // CustomErrorHandler.
        CustomErrorHandler errorHandler = new CustomErrorHandler(new HttpErrorHandler[] {
                new LicenseMissingErrorHandler(),
                new RootPageMissingErrorHandler(serverConfiguration.getWebWelcomePage()) });
        // The session, security, servlet and error handlers are passed in directly rather than
        // created by the context.
        contextRoot = new WebAppContext(jettyServer, webContextRoot, newSessionHandler(), new ConstraintSecurityHandler(), new ServletHandler(), errorHandler, 0);

        FilterHolder filterHolder = contextRoot.addFilter(FlexLicenseValidationFilter.class, "/deployit/*", EnumSet.of(DispatcherType.REQUEST));
        filterHolder.setInitParameter("whiteListedPaths", "");

        contextRoot.addFilter(NoOptionsFilter.class, "*", EnumSet.of(DispatcherType.REQUEST));
        // The forward filter is registered only when a welcome page is configured; its target is
        // that page.
        if (serverConfiguration.getWebWelcomePage() != null) {
            contextRoot.addFilter(RootPageForwardFilter.class, "/", EnumSet.of(DispatcherType.REQUEST)).setInitParameter("ForwardTarget", serverConfiguration.getWebWelcomePage());
        }

        // Applied only to the reports and repository REST paths.
        contextRoot.addFilter(RequestHeadersEncodedAsParametersFilter.class, "/deployit/reports/*", EnumSet.of(DispatcherType.REQUEST));
        contextRoot.addFilter(RequestHeadersEncodedAsParametersFilter.class, "/deployit/repository/*", EnumSet.of(DispatcherType.REQUEST));

        // The web app uses the caller's class loader, so it sees the same classes as the code that
        // built the server.
        contextRoot.setClassLoader(Thread.currentThread().getContextClassLoader());

        // Async support is switched on for this servlet; the initializer listener is added to the
        // same context.
        ServletHolder servletHolder = new ServletHolder(FlexAkkaStreamServlet.class);
        servletHolder.setDisplayName("ExtensionApiConnectorServlet");
        servletHolder.setAsyncSupported(true);
        contextRoot.addEventListener(new AkkaStreamServletInitializer());
        contextRoot.addServlet(servletHolder, "/api/*");

        contextRoot.addFilter(NoCacheFilter.class, "/", EnumSet.of(DispatcherType.REQUEST));

        ServletHolder regServletHolder = new ServletHolder(LicenseRegistrationServlet.class);
        regServletHolder.setInitParameter("productName", "XL Deploy");
        regServletHolder.setInitParameter("productLogoUrl", "images/xl_deploy_logo_green.svg");
        regServletHolder.setInitParameter("activationUrl", "https://vendor.example/products/xl-deploy/trial/activation");
        contextRoot.addServlet(regServletHolder, "/productregistration/*");

        // Serves static files from the "web" classpath package for any path no other servlet maps,
        // with directory listings turned off.
        ServletHolder defaultServletHolder = new ServletHolder();
        defaultServletHolder.setServlet(new ClassPathResourceContentServlet(documentRootPackage));
        defaultServletHolder.setInitParameter("dirAllowed", "false");
        contextRoot.addServlet(defaultServletHolder, "/");
    }

    // Added after setupJetty's filters, so on requests matching both it runs after them.
    private void setupAccessLog() {
        contextRoot.addFilter(AccessLogFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
    }

    // Sessions are tracked only by cookie, so no session id appears in URLs, and the HttpOnly
    // cookie cannot be read by page scripts.
    private static SessionHandler newSessionHandler() {
        SessionHandler sessionHandler = new SessionHandler();
        sessionHandler.setSessionTrackingModes(EnumSet.of(SessionTrackingMode.COOKIE));
        sessionHandler.setSessionCookie("SESSION_XLD");
        sessionHandler.setHttpOnly(true);
        return sessionHandler;
    }

    private QueuedThreadPool buildThreadPool() {
        return new QueuedThreadPool(serverConfiguration.getMaxThreads(), serverConfiguration.getMinThreads());
    }

    // Runs before the Spring and REST setup, so plugins are booted before the context that may use
    // them starts.
    private static void bootPlugins() {
        LocalBooter.boot();
    }

    // Both values come from the configuration and are passed to the filter as init parameters.
    private void setupMaintenanceFilter() {
        FilterHolder filterHolder = contextRoot.addFilter(MaintenanceModeFilter.class, "*", EnumSet.of(DispatcherType.REQUEST));
        filterHolder.setInitParameter("maintenance.forbidden_paths", serverConfiguration.getMaintenanceForbiddenRequests());
        filterHolder.setInitParameter("maintenance.context_root", serverConfiguration.getWebContextRoot());
    }

    // The configuration and launch options become process-wide instances before Jetty starts.
    private void setupSpring() {
        ServerConfiguration.setInstance(serverConfiguration);
        ServerLaunchOptions.setInstance(launchOptions);

        // Init parameters are changed in place on the context's own map; the Spring location is
        // read under contextConfigLocation.
        Map<String, String> params = contextRoot.getInitParams();
        params.put(SPRING_CTX_CFG_LOCATION_KEY, springConfig);

        if (logger.isDebugEnabled()) {
            logger.debug("Using Spring configuration - " + params.get(SPRING_CTX_CFG_LOCATION_KEY));
        }
        final FilterHolder filter = new FilterHolder(DelegatingFilterProxy.class);
        filter.setName("springSecurityFilterChain");
        contextRoot.addFilter(filter, "/login", EnumSet.of(DispatcherType.REQUEST));
        contextRoot.addFilter(filter, "/logout", EnumSet.of(DispatcherType.REQUEST));
        contextRoot.addFilter(filter, "/" + contextPath + "/*", EnumSet.of(DispatcherType.REQUEST));
        contextRoot.addFilter(filter, "/api/*", EnumSet.of(DispatcherType.REQUEST));
    }

    // The RESTEasy listener is added before the Spring context listener, and servlet context
    // listeners are initialised in the order they are added.
    private void setupRest() {
        contextRoot.addEventListener(new ResteasyBootstrap());
        contextRoot.addEventListener(new DeployitSpringContextLoaderListener());
        ServletHolder servletHolder = new ServletHolder(HttpServletDispatcher.class);
        // The prefix must equal the servlet mapping below so that RESTEasy strips it when matching
        // resource paths.
        contextRoot.getInitParams().put("resteasy.servlet.mapping.prefix", "/"+contextPath);
        // Stops RESTEasy from expanding XML entity references in request documents.
        contextRoot.getInitParams().put("resteasy.document.expand.entity.references", "false");
        contextRoot.addServlet(servletHolder, "/"+contextPath+"/*");
        contextRoot.setResourceBase(".");

        // Replaces mime4j's process-wide storage provider for every later MIME parse in the JVM.
        DefaultStorageProvider.setInstance(new Mime4jStorageProvider());
    }

    // The bean is created through the autowire factory, so its dependencies are injected before
    // boot() is called. This needs a Spring context that has already started.
    private void setupHotStandby(WebApplicationContext wac) {
        final HotStandbyActorSystem actorSystem = wac
                .getAutowireCapableBeanFactory()
                .createBean(HotStandbyActorSystem.class);
        actorSystem.boot();
    }

    // Both event bus registrations happen before Jetty starts, so neither handler misses an event.
    // Any failure is logged and passed to stop(); the shutdown thread and the JVM hook are set up
    // only when startup succeeds.
    public void start() {
        try {
            EventBusHolder.register(serverState);
            EventBusHolder.register(this);

            if (logger.isDebugEnabled()) {
                logger.debug("Starting Jetty");
            }
            jettyServer.start();

            // Jetty's start runs the Spring listener, so the context exists only from here on. It
            // is checked before hot standby boots from it.
            DeployitSpringContextLoaderListener.checkCorrectlyInitialized();
            setupHotStandby(DeployitSpringContextLoaderListener.getWebApplicationContext());

            if (logger.isDebugEnabled()) {
                logger.debug("Jetty started");
            }
            createShutdownEventThreadAndShutdownHook();
            // Published last; startListener on this instance logs the ready message and the server
            // URL.
            EventBusHolder.publish(new SystemStartedEvent());
        } catch (Exception e) {
            logger.error("Error occurred while starting Jetty", e);
            stop();
        }
    }

    // Called from the shutdown thread, the JVM hook and a failed start. Synchronization with the
    // isRunning check makes a second call do nothing once Jetty has stopped.
    private synchronized void stop() {
        if (jettyServer.isRunning()) {
            logger.info("Shutting down {}.", name);
            try {
                jettyServer.stop();
                logger.info("{} has shut down.", name);
            } catch (Exception e) {
                logger.error("Error occurred while trying to stop Jetty", e);
            }
        }
    }

    // Two independent triggers call stop(): the first of them stops Jetty, and the other finds it
    // no longer running.
    private void createShutdownEventThreadAndShutdownHook() {
        Thread shutdownEventThread = new Thread(new Runnable() {
            @SuppressWarnings({"PMD.AvoidCatchingNPE", "PMD.AvoidCatchingGenericException"})
            @Override
            public void run() {
                try {
                    // Blocks until shutdownListener counts the shared latch down.
                    shutdownLatch.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; the thread then still logs and stops the
                    // server, so an interrupt also shuts it down.
                    Thread.currentThread().interrupt();
                }
                logger.error("Shutting down {} because a shutdown event was received.", name);
                stop();
            }
        });
        shutdownEventThread.start();
        //When the application is terminated the shutdown hook is automatically called.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                logger.error("Shutting down {} from the JVM shutdown hook because the process is being terminated.", name);
                stop();
            }
        }));
    }

    public WebAppContext getContextRoot() {
        return contextRoot;
    }

    // Invoked by the event bus when start() publishes SystemStartedEvent.
    @Subscribe
    public void startListener(SystemStartedEvent event) {
        logger.info("{} has started.", name);
        logger.info("You can now point your browser to {}", serverConfiguration.getServerUrl());
    }

    @Subscribe
    public void shutdownListener(ShutdownEvent event) {
        logger.trace("Received shutdown event.");
        //When the ShutdownEvent is received the latch count is set to 0.
        //This causes the shutdownEventThread to shut the server.
        shutdownLatch.countDown();
    }

    // Static and initialised when the class loads, so it is ready before any constructor or static
    // method uses it.
    private static final Logger logger = LoggerFactory.getLogger(Server.class);
}
