/*
 * Keeps the outcome of loading the root web context in static fields, so code outside the servlet
 * container can reach it. A successful load fills context; a failed load fills failure and still
 * rethrows the exception to the container.
 */
package com.torrotro.deployit.jetty;

import javax.servlet.ServletContextEvent;

import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.WebApplicationContext;

/** Loads the server's root Spring context and keeps it, or the failure, for the launcher. */
public class DeployitSpringContextLoaderListener extends ContextLoaderListener {

    /**
     * Volatile, so values written during startup are seen by any thread that reads them later.
     */
    private static volatile WebApplicationContext context;
    private static volatile RuntimeException failure;

    @Override
    public void contextInitialized(ServletContextEvent event) {
        try {
            context = initWebApplicationContext(event.getServletContext());
        } catch (RuntimeException e) {
            failure = e;
            throw e;
        }
    }

    public static WebApplicationContext getWebApplicationContext() {
        return context;
    }

    /** Throws when the context has not loaded. */
    public static void checkCorrectlyInitialized() {
        // A recorded failure is checked first, so the caller gets the original exception as the
        // cause instead of only a note that the context is missing.
        if (failure != null) {
            throw new IllegalStateException("The Spring context failed to load: " + failure.getMessage(), failure);
        }
        if (context == null) {
            throw new IllegalStateException("The Spring context has not been loaded");
        }
    }
}
