/*
 * Sets up a working directory before a REST resource runs and tears it down afterwards, as a
 * JAX-RS request and response filter. The request filter initialises the workdir through
 * WorkdirHolder, and the response filter calls cleanup, which clears TemporaryFiles and then
 * WorkdirHolder.
 */
package com.torrotro.deployit.core.rest.resteasy;

import com.torrotro.deployit.io.TemporaryFiles;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Interceptor for rest resources, that require a working directory
 *
 */
@Workdir(prefix = "")
@Provider
@Component
public class WorkdirPrePostProcessorInterceptor implements ContainerRequestFilter, ContainerResponseFilter {

    private static final Logger logger = LoggerFactory.getLogger(WorkdirPrePostProcessorInterceptor.class);

    /**
     * PostProcessing to remove the working directory
     */
    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) throws IOException {
        cleanup();
    }

    /**
     * Static, so it can be called without a filter instance. Both clears share one try block, so
     * if TemporaryFiles.clear throws, WorkdirHolder.clear is skipped.
     */
    public static void cleanup() {
        try {
            TemporaryFiles.clear();
            WorkdirHolder.clear();
        } catch (Exception e) {
            // The exception is logged and not rethrown, so a cleanup failure does not change the
            // response.
            logger.error("Error cleaning up after WorkdirPrePostProcessorInterceptor", e);
        }
    }

    /**
     * PreProcessing to setup the working directory
     */
    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        logger.debug("Creating workdir for request...");
        // Runs before the resource method, so the workdir is in place when the resource executes.
        WorkdirHolder.initWorkdir();
    }

}
