/*
 * Creates a working directory for each request whose resource class is annotated @Workdir, and
 * after every response clears temporary files and the workdir holder. preProcess decides from the
 * class-level annotation only. postProcess delegates to the static cleanup, which other code can
 * also call.
 */
package com.torrotro.deployit.core.rest.resteasy;

import com.torrotro.deployit.io.TemporaryFiles;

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

@Provider
@Component
@ServerInterceptor
public class WorkdirPrePostProcessorInterceptor implements PreProcessInterceptor, PostProcessInterceptor {

  private static final Logger logger = LoggerFactory.getLogger(WorkdirPrePostProcessorInterceptor.class);

  @Override
  public void postProcess(final ServerResponse response) {
    cleanup();
  }

  /**
   * Clears temporary files first, then the workdir holder. Any exception is logged and swallowed,
   * so a failure in the first call skips the second but never fails the response.
   */
  public static void cleanup() {
    try {
      TemporaryFiles.clear();
      WorkdirHolder.clear();
    } catch (Exception e) {
      logger.error("Error cleaning up after WorkdirPrePostProcessorInterceptor", e);
    }
  }

  @Override
  public ServerResponse preProcess(final HttpRequest request, final ResourceMethodInvoker method) throws Failure, WebApplicationException {
    Workdir workdir = method.getResourceClass().getAnnotation(Workdir.class);
    if (workdir != null) {
        logger.debug("Creating workdir for request...");
        WorkdirHolder.initWorkdir();
    }
    return null;
  }
}
