/*
 * Turns a LicenseInstallationFailedException raised during a JAX-RS request into a JSON error
 * response. It builds on the parent's base map and adds the exception message and a fixed error
 * code. The status is always 503, whatever caused the installation to fail.
 */
package com.torrotro.xltest.serialize.exceptionmappers;

import com.torrotro.xltest.service.licenseinstallservice.LicenseInstallationFailedException;

import java.util.Map;

import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Component
@Provider
@Produces(APPLICATION_JSON)
public class LicenseInstallationFailedExceptionMapper extends AbstractExceptionMapper implements ExceptionMapper<LicenseInstallationFailedException> {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseInstallationFailedExceptionMapper.class);

    @Override
    public Response toResponse(final LicenseInstallationFailedException exception) {
        final Map<String, Object> response = getBaseResponse();
        response.put("message", exception.getMessage());
        // The 503 in the body must match the one passed to Response.status below. Change both
        // together.
        response.put("status", 503);
        response.put("error_code", "license.installation.failed");
        return Response.status(503).type(APPLICATION_JSON).entity(response).build();
    }

}
