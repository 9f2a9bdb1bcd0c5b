/*
 * Puts the authenticated user's name into the SLF4J MDC under "username" for the duration of a
 * request, so log lines written on that thread can include it. The entry is removed after the
 * response is processed.
 */
package com.torrotro.deployit.core.rest.resteasy;

import com.torrotro.deployit.security.Permissions;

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
import org.slf4j.MDC;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

@Provider
@Component
@ServerInterceptor
public class UsernameInjectorPrePostProcessor implements PreProcessInterceptor, PostProcessInterceptor {

  private static final Logger logger = LoggerFactory.getLogger(UsernameInjectorPrePostProcessor.class);

  public static final String MDC_KEY_USERNAME = "username";

  @Override
  public void postProcess(final ServerResponse response) {
    cleanup();
  }

  public static void cleanup() {
    try {
      // Removing the key keeps a pooled thread from tagging a later request's logs with this user;
      // errors are logged, not rethrown.
      MDC.remove(MDC_KEY_USERNAME);
    } catch (Exception e) {
      logger.error("Error cleaning up after UsernameInjectorPrePostProcessor", e);
    }
  }

  @Override
  public ServerResponse preProcess(final HttpRequest request, final ResourceMethodInvoker method) throws Failure, WebApplicationException {
    Authentication authentication = Permissions.getAuthentication();
    if (authentication != null) {
      // With no authentication the key is left unset, so that request's logs carry no username.
      MDC.put(MDC_KEY_USERNAME, authentication.getName());
    }
    return null;
  }
}
