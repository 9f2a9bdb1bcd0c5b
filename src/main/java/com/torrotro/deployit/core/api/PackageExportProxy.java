package com.torrotro.deployit.core.api;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

/**
 * Exports a deployment package as a DAR; returns the name under which the file can be fetched.
 */
@Path("/internal/export")
@Produces({"text/plain"})
public interface PackageExportProxy {

    @GET
    @Path("deploymentpackage/{id:.+}")
    String exportDar(@PathParam("id") String id);
}
