/*
 * Sets up the embedded Jetty web application for the Deploy server. Spring Boot calls
 * postProcessWebAppContext once the WebAppContext exists, and it adds listeners, filters,
 * servlets, a request log handler, session settings and an error handler in a fixed order. Jetty
 * applies matching filters in the order they are added, so the metrics and OPTIONS filters come
 * before the Spring Security proxy, and the maintenance filter comes after it. All settings come
 * from three injected property beans. getWebAppContextConfigurations copies the factory's MIME
 * mappings into Jetty. The base factory's default servlet is turned off and a classpath-resource
 * servlet at "/" takes its place.
 */
package com.torrotro.deployit.server.jetty;

import ai.digital.configuration.central.deploy.ClientProperties;
import ai.digital.configuration.central.deploy.ServerSideProperties;

import com.google.common.base.Charsets;
import com.tqdev.metrics.core.MetricRegistry;
import com.tqdev.metrics.http.MeasureRequestPathFilter;
import com.tqdev.metrics.jetty.InstrumentedHandler;
import com.torrotro.deployit.AcceptHeaderConditionalFilter;
import com.torrotro.deployit.CustomErrorHandler;
import com.torrotro.deployit.HttpErrorHandler;
import com.torrotro.deployit.NoCacheFilter;
import com.torrotro.deployit.RootPageForwardFilter;
import com.torrotro.deployit.RootPageMissingErrorHandler;
import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.XLRequestLogImpl;
import com.torrotro.deployit.XLWebApplicationContext;
import com.torrotro.deployit.config.SameSiteHelper;
import com.torrotro.deployit.errors.LicenseMissingErrorHandler;
import com.torrotro.deployit.jetty.ClassPathResourceContentServlet;
import com.torrotro.deployit.jetty.MaintenanceModeFilter;
import com.torrotro.deployit.jetty.NoOptionsFilter;
import com.torrotro.deployit.jetty.RequestHeadersEncodedAsParametersFilter;
import com.torrotro.xlplatform.endpoints.servlet.AkkaStreamServletInitializer;
import com.torrotro.xlplatform.endpoints.servlet.FlexAkkaStreamServlet;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.servlet.DispatcherType;
import javax.servlet.SessionTrackingMode;

import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.AbstractConfiguration;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.jboss.resteasy.plugins.server.servlet.ResteasyBootstrap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.embedded.jetty.JettyServletWebServerFactory;
import org.springframework.boot.web.server.MimeMappings;
import org.springframework.boot.web.servlet.ServletContextInitializer;
import org.springframework.util.Assert;
import org.springframework.web.filter.CharacterEncodingFilter;
import org.springframework.web.filter.DelegatingFilterProxy;
import org.springframework.web.filter.ShallowEtagHeaderFilter;
import org.springframework.web.servlet.DispatcherServlet;

public class DeployJettyServletWebServerFactory extends JettyServletWebServerFactory {
    /**
     * Init-parameter name that Spring's DispatcherServlet reads to find its XML configuration;
     * both dispatcher servlets in setupRest use it.
     */
    private static final String SPRING_CTX_CFG_LOCATION_KEY = "contextConfigLocation";

    /**
     * Joined with "/" to build the "/deployit" prefix shared by the security filter mapping, the
     * RESTEasy mapping prefix and the main dispatcher servlet mapping, which must agree.
     */
    private static final String CONTEXT_PATH = "deployit";

    @Autowired
    private ServerConfiguration serverConfiguration;

    @Autowired
    private ClientProperties clientProperties;

    @Autowired
    private ServerSideProperties serverSideProperties;

    /**
     * Returning false stops the base factory from adding Jetty's own default servlet;
     * addDeployDefaultServlet registers a servlet named "default" at "/" instead.
     */
    @Override
    public boolean isRegisterDefaultServlet() {
        return false;
    }

    @Override
    protected void postProcessWebAppContext(final WebAppContext contextRoot) {
        // Order matters: setSessionHandler must run before setupSessionTimeout, because the
        // timeout is set on whatever handler the context holds at that point.
        setupJetty(contextRoot);
        setupApiFilters(contextRoot);
        setupRest(contextRoot);
        setupAfterAuthFilters(contextRoot);
        setupAccessLog(contextRoot);
        setSessionHandler(contextRoot);
        setupSessionTimeout(contextRoot);
        // The error handler gets the welcome page and a license handler as an array of
        // HttpErrorHandler; no stack traces are shown in error pages.
        final ErrorHandler customErrorHandler = new CustomErrorHandler(
                new HttpErrorHandler[]{new RootPageMissingErrorHandler(serverConfiguration.getWebWelcomePage()), new LicenseMissingErrorHandler()});
        customErrorHandler.setShowStacks(false);
        contextRoot.setErrorHandler(customErrorHandler);
    }

    /**
     * Runs only when active user sessions are disabled. It replaces the context's session handler
     * with one that tracks sessions by cookie alone, names the cookie SESSION_XLD and marks it
     * HttpOnly.
     */
    private void setSessionHandler(WebAppContext contextRoot) {
        if (!serverSideProperties.getSession().getActiveUserSessionsEnabled()) {
            var sessionHandler = new SessionHandler();
            sessionHandler.setSessionTrackingModes(EnumSet.of(SessionTrackingMode.COOKIE));
            sessionHandler.setSessionCookie("SESSION_XLD");
            sessionHandler.setHttpOnly(true);
            // With SSL off, the Secure flag follows the secure-cookie setting. With SSL on, the
            // flag is left as SessionHandler sets it.
            if (!serverConfiguration.isSsl()) {
                // set secure when secure cookie is enabled, in other case, set insecure
                sessionHandler.getSessionCookieConfig().setSecure(serverConfiguration.isSecureCookieEnabled());
            }
            // The configured SameSite string, or the client default when it is unset, goes through
            // SameSiteHelper to an enum. That enum's name is then looked up in Jetty's
            // HttpCookie.SameSite, so a name outside NONE, STRICT and LAX throws
            // IllegalArgumentException.
            sessionHandler.setSameSite(HttpCookie.SameSite.valueOf(
                    SameSiteHelper.getSameSiteValue(SameSiteHelper.getStringValue(clientProperties.sameSiteCookie(), ClientProperties.DEFAULT_SAMESITE_COOKIE())).name()));
            contextRoot.setSessionHandler(sessionHandler);
        }
    }

    private void setupSessionTimeout(WebAppContext contextRoot) {
        if (!serverSideProperties.getSession().getActiveUserSessionsEnabled()) {
            // Minutes become seconds for Jetty, e.g. a 30-minute setting gives 1800.
            int sessionTimeoutSeconds = (int) TimeUnit.MINUTES.toSeconds(clientProperties.getSession().getTimeoutMinute());
            // The same condition as setSessionHandler guards this line, so the handler set there
            // is the one that gets the timeout.
            contextRoot.getSessionHandler().setMaxInactiveInterval(sessionTimeoutSeconds);
        }
    }

    /**
     * Puts the Spring Boot servlet context initializers first and the MIME-type configuration
     * second, then adds any configurations registered on the factory.
     */
    @Override
    protected Configuration[] getWebAppContextConfigurations(WebAppContext webAppContext,
                                                             ServletContextInitializer... initializers) {
        List<Configuration> configurations = new ArrayList<>();
        configurations.add(getServletContextInitializerConfiguration(webAppContext, initializers));
        configurations.add(getMimeTypeConfiguration());
        configurations.addAll(this.getConfigurations());
        return configurations.toArray(new Configuration[]{});
    }

    private Configuration getMimeTypeConfiguration() {
        return new AbstractConfiguration() {
            @Override
            public void configure(WebAppContext context) {
                MimeTypes mimeTypes = context.getMimeTypes();
                // Each extension/type pair from the factory is added to the context's MimeTypes
                // when Jetty configures the web app.
                for (MimeMappings.Mapping mapping : DeployJettyServletWebServerFactory.this.getMimeMappings()) {
                    mimeTypes.addMimeMapping(mapping.getExtension(), mapping.getMimeType());
                }
            }
        };
    }

    /**
     * Added after the security filter, so for the same request it runs later in the chain.
     */
    private void setupAfterAuthFilters(final WebAppContext contextRoot) {
        FilterHolder maintenanceFilterHolder = contextRoot.addFilter(MaintenanceModeFilter.class, "*", EnumSet.of(DispatcherType.REQUEST));
        // The forbidden paths are passed as one comma-joined string, e.g. ["/a","/b"] becomes
        // "/a,/b", and an empty list becomes an empty string.
        maintenanceFilterHolder.setInitParameter("maintenance.forbidden_paths", String.join(",", clientProperties.maintenance().forbiddenPaths()));
        maintenanceFilterHolder.setInitParameter("maintenance.context_root", serverConfiguration.getWebContextRoot());
    }

    private void setupAccessLog(final WebAppContext contextRoot) {
        // The access log format comes from conf/logback-access.xml, resolved against the process
        // working directory. insertHandler puts the log handler into the context's handler chain.
        RequestLogHandler requestLogHandler = new RequestLogHandler();
        XLRequestLogImpl requestLogger = new XLRequestLogImpl("conf/logback-access.xml");
        requestLogHandler.setRequestLog(requestLogger);
        contextRoot.insertHandler(requestLogHandler);
    }

    private void setupApiFilters(final WebAppContext contextRoot) {
        // DelegatingFilterProxy uses its filter name to find the target bean in the root Spring
        // context, so the name must stay springSecurityFilterChain.
        FilterHolder filter = new FilterHolder(DelegatingFilterProxy.class);
        filter.setName("springSecurityFilterChain");
        // region Filters for AkkaServlet

        contextRoot.addFilter(filter, "/", EnumSet.of(DispatcherType.REQUEST));
        // Login, logout and OAuth2 authorization endpoints get the same filter holder as the root
        // path.
        contextRoot.addFilter(filter, "/login", EnumSet.of(DispatcherType.REQUEST));
        contextRoot.addFilter(filter, "/login/*", EnumSet.of(DispatcherType.REQUEST));
        contextRoot.addFilter(filter, "/logout", EnumSet.of(DispatcherType.REQUEST));
        contextRoot.addFilter(filter, "/oauth2/authorization/xl-deploy", EnumSet.of(DispatcherType.REQUEST));
        // endregion

        // region Deploy filters
        contextRoot.addFilter(filter, "/" + CONTEXT_PATH + "/*", EnumSet.of(DispatcherType.REQUEST));
        contextRoot.addFilter(filter, "/api/*", EnumSet.of(DispatcherType.REQUEST));
        contextRoot.addFilter(filter, "/xldeploy/*", EnumSet.of(DispatcherType.REQUEST));
        contextRoot.addFilter(filter, "/*", EnumSet.of(DispatcherType.REQUEST));
        //endregion
        contextRoot.addFilter(filter, "/centralConfiguration/*", EnumSet.of(DispatcherType.REQUEST));
    }

    private void setupJetty(WebAppContext contextRoot) {
        contextRoot.addEventListener(new AkkaStreamServletInitializer());
        // Wraps the context's handlers with metrics instrumentation that reports to the shared
        // MetricRegistry singleton.
        contextRoot.insertHandler(new InstrumentedHandler(MetricRegistry.getInstance()));
        // The metrics filter's init parameter is a pipe-separated list of content types.
        contextRoot
                .addFilter(MeasureRequestPathFilter.class, "*", EnumSet.of(DispatcherType.REQUEST))
                .setInitParameter("contentTypes", "application/json|text/html|text/xml|application/xml");
        contextRoot.addFilter(NoOptionsFilter.class, "*", EnumSet.of(DispatcherType.REQUEST));
        // The forward filter on "/" is registered only when a welcome page is configured, and its
        // ForwardTarget is that page.
        if (serverConfiguration.getWebWelcomePage() != null) {
            contextRoot.addFilter(RootPageForwardFilter.class, "/", EnumSet.of(DispatcherType.REQUEST)).setInitParameter("ForwardTarget",
                    serverConfiguration.getWebWelcomePage());
        }
        // Only reports and repository requests under /deployit get the header-as-parameter filter.
        contextRoot.addFilter(RequestHeadersEncodedAsParametersFilter.class, "/deployit/reports/*", EnumSet.of(DispatcherType.REQUEST));
        contextRoot.addFilter(RequestHeadersEncodedAsParametersFilter.class, "/deployit/repository/*", EnumSet.of(DispatcherType.REQUEST));
        // The web app uses the current thread's context class loader for its classes instead of
        // creating its own.
        contextRoot.setClassLoader(Thread.currentThread().getContextClassLoader());
        ServletHolder extensionApiServletHolder = new ServletHolder(FlexAkkaStreamServlet.class);
        extensionApiServletHolder.setDisplayName("ExtensionApiConnectorServlet");
        extensionApiServletHolder.setAsyncSupported(true);
        contextRoot.addEventListener(new AkkaStreamServletInitializer());
        contextRoot.addServlet(extensionApiServletHolder, "/api/*");
        // The filter is passed as an instance, so Jetty uses this object rather than creating one
        // from a class. The ETag filter is wrapped with the "application/json" Accept value for
        // metadata paths.
        contextRoot.addFilter(new FilterHolder(new AcceptHeaderConditionalFilter(new ShallowEtagHeaderFilter(), "application/json")),
                "/deployit/metadata/*", EnumSet.of(DispatcherType.REQUEST));
        // The no-cache filter matches only the exact root path.
        contextRoot.addFilter(NoCacheFilter.class, "/", EnumSet.of(DispatcherType.REQUEST));
        // Spring's CharacterEncodingFilter with forceEncoding "true" sets UTF-8 on both request
        // and response even when an encoding is already set. The map is filled through an
        // anonymous HashMap subclass.
        contextRoot.addFilter(CharacterEncodingFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST)).setInitParameters(new HashMap<String, String>() {
                                                                                                                            {
                                                                                                                                put("encoding",
                                                                                                                                        Charsets.UTF_8.name());
                                                                                                                                put("forceEncoding",
                                                                                                                                        "true");
                                                                                                                            }
                                                                                                                        }
        );
        // The default servlet is added last in this setup.
        addDeployDefaultServlet(contextRoot);
    }

    private void setupRest(final WebAppContext contextRoot) {
        // ResteasyBootstrap is added before DeploySpringContextLoaderListener, which reads the
        // root Spring context from the ServletContext.
        contextRoot.addEventListener(new ResteasyBootstrap());
        contextRoot.addEventListener(new DeploySpringContextLoaderListener());
        // Set up Spring dispatcher servlet
        ServletHolder servletHolder = new ServletHolder(DispatcherServlet.class);
        servletHolder.setDisplayName("defaultservlet");
        // Two DispatcherServlets each get their own XML context file: the main API servlet and a
        // CSRF servlet. Init order 1 loads both when the server starts.
        servletHolder.getInitParameters().put(SPRING_CTX_CFG_LOCATION_KEY, "classpath:spring/deployit-spring-web.xml");
        // Make the statically initialized servlets eager so their servlets are initialized at server startup
        servletHolder.setInitOrder(1);

        ServletHolder servletCsrfHolder = new ServletHolder(DispatcherServlet.class);
        servletCsrfHolder.setDisplayName("csrfservlet");
        servletCsrfHolder.getInitParameters().put(SPRING_CTX_CFG_LOCATION_KEY, "classpath:spring/csrf-deployit-spring-web.xml");
        servletCsrfHolder.setInitOrder(1);

        // Register Spring dispatcher servlet on API root
        contextRoot.getInitParams().put("resteasy.servlet.mapping.prefix", "/" + CONTEXT_PATH);
        // Disable expansion of entity references in XML payloads
        contextRoot.getInitParams().put("resteasy.document.expand.entity.references", "false");
        // Add XLWebApplicationContext usage for jetty xml application context
        contextRoot.getInitParams().put("contextClass", XLWebApplicationContext.class.getName());

        contextRoot.addServlet(servletHolder, "/" + CONTEXT_PATH + "/*");

        // Set up static web resource location for the user interface
        contextRoot.setResourceBase(".");

        contextRoot.addServlet(servletCsrfHolder, "/xldeploy/*");
    }

    private void addDeployDefaultServlet(final WebAppContext context) {
        // A null context fails right away with IllegalArgumentException.
        Assert.notNull(context, "Context must not be null");
        // XLD servlet
        ServletHolder holder = new ServletHolder();
        holder.setName("default");
        // Static content comes from the "web" classpath location, and directory listings are
        // turned off.
        holder.setServlet(new ClassPathResourceContentServlet("web"));
        holder.setInitParameter("dirAllowed", "false");
        holder.setInitOrder(1);
        context.getServletHandler().addServletWithMapping(holder, "/");
        // The "/" mapping is marked as a default, so Jetty lets another servlet mapped to "/"
        // replace it without a duplicate-mapping error.
        context.getServletHandler().getServletMapping("/").setDefault(true);
    }
}
