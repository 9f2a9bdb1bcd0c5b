/*
 * Opens a JCR login and a held node-reader context before each RESTEasy resource method, then
 * releases both afterwards through the cleanup method, which postProcess calls and
 * ClosingExceptionMapper is given as a callback.
 */
package com.torrotro.deployit.core.rest.resteasy;

import com.torrotro.deployit.ClosingExceptionMapper;
import com.torrotro.deployit.jcr.JcrTemplateHolder;
import com.torrotro.deployit.repository.NodeReaderContext;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.ext.Provider;

import org.jboss.resteasy.annotations.interception.ServerInterceptor;
import org.jboss.resteasy.core.ResourceMethodInvoker;
import org.jboss.resteasy.core.ServerResponse;
import org.jboss.resteasy.spi.Failure;
import org.jboss.resteasy.spi.HttpRequest;
import org.jboss.resteasy.spi.interception.PostProcessInterceptor;
import org.jboss.resteasy.spi.interception.PreProcessInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unchecked")
@Provider
@ServerInterceptor
public class OpenJcrSessionDuringRequestInterceptor implements PreProcessInterceptor, PostProcessInterceptor {
    private static final Logger logger;

    static {
        // Hands cleanup to ClosingExceptionMapper as a callback.
        ClosingExceptionMapper.registerCleanup(OpenJcrSessionDuringRequestInterceptor::cleanup);
        logger = LoggerFactory.getLogger(OpenJcrSessionDuringRequestInterceptor.class);
    }


    @Override
	public void postProcess(ServerResponse response) {
        logger.trace("Logging out...");
        cleanup();
	}

    public static void cleanup() {
        try {
            NodeReaderContext.get().release();
            // Logout runs only while a session is open, so a later cleanup call skips it.
            if (JcrTemplateHolder.get().isLoggedIn()) {
                JcrTemplateHolder.get().logout();
            }
        } catch (Exception e) {
            logger.error("Error cleaning up after OpenJcrSessionDuringRequestInterceptor", e);
        }
    }

	@Override
	public ServerResponse preProcess(HttpRequest httpRequest, ResourceMethodInvoker methodInvoked) throws Failure,
            WebApplicationException {
        // Any earlier context is cleared first, and the new one is held only after login succeeds.
        NodeReaderContext.clear();
		JcrTemplateHolder.get().login();
        NodeReaderContext.get().hold();
        // Null tells RESTEasy to continue to the resource method.
        return null;
    }
}
