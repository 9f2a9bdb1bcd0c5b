/*
 * Turns an ImportException thrown while serving a JAX-RS request into a JSON error response. The
 * body starts from the parent's base map and adds the exception message, its status and a fixed
 * error code.
 */
package com.torrotro.xltest.serialize.exceptionmappers;

import com.torrotro.xlt.plugin.api.resultparser.ImportException;

import java.util.Map;

import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.springframework.stereotype.Component;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Component
@Provider
@Produces(APPLICATION_JSON)
public class ImportExceptionMapper extends AbstractExceptionMapper implements ExceptionMapper<ImportException> {

    @Override
    public Response toResponse(final ImportException exception) {
        final Map<String, Object> response = getBaseResponse();
        response.put("message", exception.getMessage());
        response.put("status", exception.getHttpStatusCode());
        response.put("error_code", "illegal.argument");
        // The status field in the body and the HTTP status both come from getHttpStatusCode, so
        // they always agree.
        return Response.status(exception.getHttpStatusCode()).type(APPLICATION_JSON).entity(response).build();

    }

}
