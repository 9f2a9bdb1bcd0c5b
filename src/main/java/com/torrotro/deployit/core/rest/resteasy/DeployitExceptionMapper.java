package com.torrotro.deployit.core.rest.resteasy;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Answers a failed request with the status its exception type declares in {@link HttpResponseCodeResult}
 * (500 when it declares none) and the exception's message as plain text, or the entity it was made from,
 * marked as no exception (header Deployit-Exception: false) so that the client hands it to its caller.
 */
@Provider
@Component
public class DeployitExceptionMapper implements ExceptionMapper<DeployitException> {
    private static final Logger logger = LoggerFactory.getLogger(DeployitExceptionMapper.class);

    @Override
    public Response toResponse(DeployitException e) {
        HttpResponseCodeResult code = e.getClass().getAnnotation(HttpResponseCodeResult.class);
        if (e.getEntity() != null) return Response.status(code == null ? 500 : code.statusCode()).entity(e.getEntity()).header("Deployit-Exception", "false").build();
        return respond(code == null ? 500 : code.statusCode(), e);
    }

    static Response respond(int status, RuntimeException e) {
        if (status >= 500) logger.error("Request failed", e);
        else logger.debug("Request failed with {}: {}", status, e.getMessage());
        return Response.status(status).entity(String.valueOf(e.getMessage())).type(MediaType.TEXT_PLAIN_TYPE).build();
    }

    /** The same for the exceptions of the core's own {@code exception} package (not found and the like). */
    @Provider
    @Component
    public static class Core implements ExceptionMapper<com.torrotro.deployit.exception.DeployitException> {
        @Override
        public Response toResponse(com.torrotro.deployit.exception.DeployitException e) {
            com.torrotro.deployit.exception.HttpResponseCodeResult code = e.getClass().getAnnotation(com.torrotro.deployit.exception.HttpResponseCodeResult.class);
            return respond(code == null ? 500 : code.statusCode(), e);
        }
    }
}
