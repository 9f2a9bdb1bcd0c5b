/*
 * Stores the URI path of the current request in a thread-local before the resource method runs and
 * removes it after the response is processed. Code running on the same thread can read PATH during
 * the call.
 */
package com.torrotro.deployit.core.rest.resteasy;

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
import org.springframework.stereotype.Component;

@ServerInterceptor
@Component
@Provider
public class PathInterceptor implements PreProcessInterceptor, PostProcessInterceptor {

  private static final Logger logger = LoggerFactory.getLogger(PathInterceptor.class);

  /**
   * Holds a value only between preProcess and postProcess on the serving thread and is null
   * elsewhere. Removing it keeps a pooled thread from carrying the previous request's path.
   */
  public static final ThreadLocal<String> PATH = new ThreadLocal<>();

  public static void cleanup() {
    try {
      PATH.remove();
    } catch (Exception e) {
      logger.error("Error cleaning up after PathInterceptor", e);
    }
  }

  @Override
  public void postProcess(final ServerResponse response) {
    cleanup();
  }

  @Override
  public ServerResponse preProcess(final HttpRequest request, final ResourceMethodInvoker method) throws Failure, WebApplicationException {
    PATH.set(request.getUri().getPath());
    return null;
  }
}
