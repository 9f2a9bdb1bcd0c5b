/*
 * Customizes Spring Boot's embedded Jetty factory so the web application context gets this
 * server's filters, servlets, handlers, session settings and error handling.
 * postProcessWebAppContext runs the setup in a fixed sequence: base filters and servlets, the
 * Spring Security proxy, the REST and Spring dispatcher servlets, the maintenance filter, request
 * logging, session cookie and timeout, the CSP filter, and finally the error handler. All settings
 * come from three autowired configuration beans, which must be injected before the server is
 * built. getWebAppContextConfigurations builds its own configuration list so the factory's MIME
 * mappings are applied through a custom Configuration.
 */
package com.torrotro.deployit.server.jetty;

import ai.digital.configuration.central.deploy.ClientProperties;
import ai.digital.configuration.central.deploy.ServerSideProperties;
import ai.digital.configuration.central.deploy.server.GzipProperties;

import com.google.common.base.Charsets;
import com.tqdev.metrics.core.MetricRegistry;
import com.tqdev.metrics.http.MeasureRequestPathFilter;
import com.tqdev.metrics.jetty.InstrumentedHandler;
import com.torrotro.deployit.AcceptHeaderConditionalFilter;
import com.torrotro.deployit.CSPFilter;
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
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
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
import org.springframework.web.filter.RelativeRedirectFilter;
import org.springframework.web.filter.ShallowEtagHeaderFilter;
import org.springframework.web.servlet.DispatcherServlet;

public class DeployJettyServletWebServerFactory extends JettyServletWebServerFactory {
    /**
     * Init parameter name that Spring's DispatcherServlet reads to find its XML context file.
     */
    private static final String SPRING_CTX_CFG_LOCATION_KEY = "contextConfigLocation";
    private static final String CONTEXT_PATH = "deployit";
    @Autowired
    private ServerConfiguration serverConfiguration;

    @Autowired
    private ClientProperties clientProperties;

    @Autowired
    private ServerSideProperties serverSideProperties;

    @Override
    public boolean isRegisterDefaultServlet() {
        // Returning false keeps the parent from registering Jetty's default servlet, because
        // addDeployDefaultServlet maps its own servlet named "default" at "/" instead.
        return false;
    }

    @Override
    protected void postProcessWebAppContext(WebAppContext contextRoot) {
        // Call order matters, because filter mappings run in the order they are added. The
        // setupJetty filters therefore precede the security proxy, and MaintenanceModeFilter comes
        // after it.
        setupJetty(contextRoot);
        setupApiFilters(contextRoot);
        setupRest(contextRoot);
        setupAfterAuthFilters(contextRoot);
        setupAccessLog(contextRoot);

        // Must run before setupSessionTimeout, which sets the timeout on whatever handler
        // contextRoot.getSessionHandler() returns at that point.
        setSessionHandler(contextRoot);

        setupSessionTimeout(contextRoot);

        setupCSPFilter(contextRoot);

        // Error responses go to the listed HttpErrorHandler instances, and stack traces are kept
        // out of error pages.
        ErrorHandler customErrorHandler = new CustomErrorHandler(new HttpErrorHandler[]{new RootPageMissingErrorHandler(serverConfiguration.getWebWelcomePage()), new LicenseMissingErrorHandler()});
        customErrorHandler.setShowStacks(false);
        contextRoot.setErrorHandler(customErrorHandler);
    }

    private void setSessionHandler(WebAppContext contextRoot) {
        // When active user sessions are enabled, Jetty's existing session handler is left as is,
        // including its cookie name, flags and timeout.
        if (serverSideProperties.getSession().getActiveUserSessionsEnabled()) {
            return;
        }
        var sessionHandler = new SessionHandler();
        sessionHandler.setSessionTrackingModes(EnumSet.of(SessionTrackingMode.COOKIE));
        sessionHandler.setSessionCookie("SESSION_XLD");
        sessionHandler.setHttpOnly(true);
        // The secure flag is set from configuration only for non-SSL servers; with SSL the
        // handler's own default is kept.
        if (!serverConfiguration.isSsl()) {
            sessionHandler.getSessionCookieConfig().setSecure(serverConfiguration.isSecureCookieEnabled());
        }
        // The client SameSite setting, with its default, is resolved through SameSiteHelper, and
        // the resulting enum name is looked up in Jetty's HttpCookie.SameSite. valueOf throws
        // IllegalArgumentException if that name is not a Jetty constant.
        sessionHandler.setSameSite(HttpCookie.SameSite.valueOf(SameSiteHelper.getSameSiteValue(SameSiteHelper.getStringValue(clientProperties.sameSiteCookie(), ClientProperties.DEFAULT_SAMESITE_COOKIE())).name()));
        contextRoot.setSessionHandler(sessionHandler);
    }

    private void setupCSPFilter(WebAppContext contextRoot) {
        if (serverSideProperties.getHttp().getCsp().getEnabled()) {
            var holder = new FilterHolder(new CSPFilter());
            holder.setAsyncSupported(true);
            holder.setInitParameter("policyDirectives",serverSideProperties.getHttp().getCsp().getPolicyDirectives());
            contextRoot.addFilter(holder, "/*", EnumSet.of(DispatcherType.REQUEST));
        }
    }

    private void setupSessionTimeout(WebAppContext contextRoot) {
        if (serverSideProperties.getSession().getActiveUserSessionsEnabled()) {
            return;
        }
        // Converts minutes to seconds before narrowing to int; 30 minutes gives 1800. Values above
        // about 35.7 million minutes overflow the int cast.
        var sessionTimeoutSeconds = (int) TimeUnit.MINUTES.toSeconds(clientProperties.getSession().getTimeoutMinute());
        contextRoot.getSessionHandler().setMaxInactiveInterval(sessionTimeoutSeconds);
    }

    @Override
    protected Configuration[] getWebAppContextConfigurations(WebAppContext webAppContext,
                                                             ServletContextInitializer... initializers) {
        // The initializer configuration goes first so the servlet context initializers are wired.
        // The MIME mappings follow, then any extra configurations set on the factory.
        List<Configuration> configurations = new ArrayList<>();
        configurations.add(getServletContextInitializerConfiguration(webAppContext, initializers));
        configurations.add(getMimeTypeConfiguration());
        configurations.addAll(getConfigurations());
        return configurations.toArray(new Configuration[0]);
    }

    private Configuration getMimeTypeConfiguration() {
        return new AbstractConfiguration() {

            @Override
            public void configure(WebAppContext context) {
                MimeTypes mimeTypes = context.getMimeTypes();
                // The qualified this reaches the outer factory's MIME mappings from inside the
                // anonymous Configuration.
                for (MimeMappings.Mapping mapping : DeployJettyServletWebServerFactory.this.getMimeMappings()) {
                    mimeTypes.addMimeMapping(mapping.getExtension(), mapping.getMimeType());
                }
            }

        };
    }

    private void setupAfterAuthFilters(WebAppContext contextRoot) {
        // Registered after the security proxy, so maintenance checks run on requests that have
        // already passed that filter.
        FilterHolder maintenanceFilterHolder = contextRoot.addFilter(MaintenanceModeFilter.class, "*", EnumSet.of(DispatcherType.REQUEST));
        // Forbidden paths are passed as one comma-joined string; ["a","b"] becomes "a,b", and an
        // empty list gives "".
        maintenanceFilterHolder.setInitParameter("maintenance.forbidden_paths", String.join(",", clientProperties.maintenance().forbiddenPaths()));
        maintenanceFilterHolder.setInitParameter("maintenance.context_root", serverConfiguration.getWebContextRoot());
    }

    private void setupAccessLog(WebAppContext contextRoot) {
        RequestLogHandler requestLogHandler = new RequestLogHandler();
        XLRequestLogImpl requestLogger = new XLRequestLogImpl("conf/logback-access.xml");
        requestLogHandler.setRequestLog(requestLogger);
        // insertHandler places the request log into the context's handler wrapper chain, as is
        // also done for the metrics and gzip handlers.
        contextRoot.insertHandler(requestLogHandler);
    }

    private void setupApiFilters(WebAppContext contextRoot) {
        // DelegatingFilterProxy looks up the Spring bean named after the filter, here
        // springSecurityFilterChain. The one holder is registered under every pattern below, so a
        // single proxy serves all of them.
        FilterHolder filter = new FilterHolder(DelegatingFilterProxy.class);
        filter.setName("springSecurityFilterChain");

        contextRoot.addFilter(filter, "/", EnumSet.of(DispatcherType.REQUEST));
        contextRoot.addFilter(filter, "/login", EnumSet.of(DispatcherType.REQUEST));
        contextRoot.addFilter(filter, "/login/*", EnumSet.of(DispatcherType.REQUEST));
        contextRoot.addFilter(filter, "/logout", EnumSet.of(DispatcherType.REQUEST));
        contextRoot.addFilter(filter, "/oauth2/authorization/xl-deploy", EnumSet.of(DispatcherType.REQUEST));
        contextRoot.addFilter(filter, "/" + CONTEXT_PATH + "/*", EnumSet.of(DispatcherType.REQUEST));
        contextRoot.addFilter(filter, "/api/*", EnumSet.of(DispatcherType.REQUEST));
        contextRoot.addFilter(filter, "/xldeploy/*", EnumSet.of(DispatcherType.REQUEST));
        contextRoot.addFilter(filter, "/*", EnumSet.of(DispatcherType.REQUEST));
        contextRoot.addFilter(filter, "/centralConfiguration/*", EnumSet.of(DispatcherType.REQUEST));
    }

    private void setupJetty(WebAppContext contextRoot) {
        contextRoot.addEventListener(new AkkaStreamServletInitializer());
        // Records request metrics into the process-wide MetricRegistry instance.
        contextRoot.insertHandler(new InstrumentedHandler(MetricRegistry.getInstance()));
        contextRoot.addFilter(MeasureRequestPathFilter.class, "*", EnumSet.of(DispatcherType.REQUEST))
                .setInitParameter("contentTypes", "application/json|text/html|text/xml|application/xml");
        contextRoot.addFilter(NoOptionsFilter.class, "*", EnumSet.of(DispatcherType.REQUEST));
        // The forward is added only when a welcome page is configured; the same page is also given
        // to RootPageMissingErrorHandler.
        if (serverConfiguration.getWebWelcomePage() != null) {
            contextRoot.addFilter(RootPageForwardFilter.class, "/", EnumSet.of(DispatcherType.REQUEST))
                    .setInitParameter("ForwardTarget", serverConfiguration.getWebWelcomePage());
        }
        contextRoot.addFilter(RequestHeadersEncodedAsParametersFilter.class, "/" + CONTEXT_PATH + "/reports/*", EnumSet.of(DispatcherType.REQUEST));
        contextRoot.addFilter(RequestHeadersEncodedAsParametersFilter.class, "/" + CONTEXT_PATH + "/repository/*", EnumSet.of(DispatcherType.REQUEST));
        // Uses the current thread's class loader so that webapp classes resolve against the
        // application's classpath.
        contextRoot.setClassLoader(Thread.currentThread().getContextClassLoader());

        final ServletHolder extensionApiServletHolder = new ServletHolder(FlexAkkaStreamServlet.class);
        extensionApiServletHolder.setDisplayName("ExtensionApiConnectorServlet");
        extensionApiServletHolder.setAsyncSupported(true);
        contextRoot.addEventListener(new AkkaStreamServletInitializer());
        contextRoot.addServlet(extensionApiServletHolder, "/api/*");

        // ETags are computed for metadata responses only when the request's Accept header matches
        // application/json.
        contextRoot.addFilter(new FilterHolder(new AcceptHeaderConditionalFilter(new ShallowEtagHeaderFilter(), "application/json")),
                "/" + CONTEXT_PATH + "/metadata/*", EnumSet.of(DispatcherType.REQUEST));
        contextRoot.addFilter(NoCacheFilter.class, "/", EnumSet.of(DispatcherType.REQUEST));
        // forceEncoding makes UTF-8 apply to responses as well as requests. The double-brace
        // initializer creates an anonymous HashMap subclass.
        contextRoot.addFilter(CharacterEncodingFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST)).setInitParameters(new HashMap<String, String>() {{
            put("encoding", Charsets.UTF_8.name());
            put("forceEncoding", "true");
        }});
        contextRoot.addFilter(RelativeRedirectFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        // Registers the servlet that handles "/" requests not caught by the more specific servlet
        // mappings.
        addDeployDefaultServlet(contextRoot);
        if (serverSideProperties.getHttp().getGzip().getEnabled()) {
            enableGzipHandler(contextRoot);
        }
    }

    private void enableGzipHandler(WebAppContext contextRoot) {
        GzipHandler gzipHandler = new GzipHandler();
        GzipProperties gzipSettings = serverSideProperties.getHttp().getGzip();
        // Sync flush makes each flush push compressed data to the client instead of buffering it.
        gzipHandler.setSyncFlush(true);
        // Only GET, POST and PUT responses are compressed; other methods pass through unchanged.
        gzipHandler.setIncludedMethods("GET", "POST", "PUT");
        gzipHandler.setCompressionLevel(gzipSettings.getCompression());
        // The configured minimum size is in KiB, so 2 becomes 2048 bytes.
        gzipHandler.setMinGzipSize(gzipSettings.minSize() * 1024);
        gzipHandler.setExcludedPaths(gzipSettings.getExcludedPaths().toArray(new String[0]));
        contextRoot.insertHandler(gzipHandler);
    }


    private void setupRest(WebAppContext contextRoot) {
        // The RESTEasy bootstrap and the Spring context loader listener start the REST and root
        // Spring contexts when the webapp starts.
        contextRoot.addEventListener(new ResteasyBootstrap());
        contextRoot.addEventListener(new DeploySpringContextLoaderListener());
        ServletHolder servletHolder = new ServletHolder(DispatcherServlet.class);
        servletHolder.setDisplayName("defaultservlet");
        servletHolder.getInitParameters().put(SPRING_CTX_CFG_LOCATION_KEY, "classpath:spring/deployit-spring-web.xml");
        // An init order of 1 makes both dispatcher servlets start with the context rather than on
        // their first request.
        servletHolder.setInitOrder(1);
        //used for csrf protection
        ServletHolder servletCsrfHolder = new ServletHolder(DispatcherServlet.class);
        servletCsrfHolder.setDisplayName("csrfservlet");
        servletCsrfHolder.getInitParameters().put(SPRING_CTX_CFG_LOCATION_KEY, "classpath:spring/csrf-deployit-spring-web.xml");
        servletCsrfHolder.setInitOrder(1);

        contextRoot.getInitParams().put("resteasy.servlet.mapping.prefix", "/" + CONTEXT_PATH);
        // Keeps RESTEasy from expanding XML entity references when it reads request bodies.
        contextRoot.getInitParams().put("resteasy.document.expand.entity.references", "false");
        // Spring's context loader reads the context-wide contextClass parameter to choose the root
        // application context type.
        contextRoot.getInitParams().put("contextClass", XLWebApplicationContext.class.getName());
        contextRoot.addServlet(servletHolder, "/" + CONTEXT_PATH + "/*");
        // The resource base "." resolves against the process working directory.
        contextRoot.setResourceBase(".");
        contextRoot.addServlet(servletCsrfHolder, "/xldeploy/*");
    }

    /**
     * Configure the DefaultServletHolder.
     *
     * @param context the context to use
     */
    private void addDeployDefaultServlet(WebAppContext context) {
        // Throws IllegalArgumentException with the given message when the context is null.
        Assert.notNull(context, "Context must not be null");
        ServletHolder holder = new ServletHolder();
        holder.setName("default");
        // The servlet is built with the "web" argument, which it uses to locate the content it
        // serves.
        holder.setServlet(new ClassPathResourceContentServlet("web"));
        // Stops the servlet from producing directory listings.
        holder.setInitParameter("dirAllowed", "false");
        holder.setInitOrder(1);
        context.getServletHandler().addServletWithMapping(holder, "/");
        // Marks the "/" mapping as the default so it handles any request that no other servlet
        // mapping matches.
        context.getServletHandler().getServletMapping("/").setDefault(true);
    }
}
