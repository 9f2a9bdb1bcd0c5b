package com.torrotro.deployit.core.api;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

/**
 * The 3.x reference data: type descriptors, permissions and orchestrators.
 */
@Path("/reference")
@Produces({"application/xml"})
public interface ReferenceDataProxy {

    @GET
    @Path("descriptors")
    Response list();

    @GET
    @Path("descriptors/{type}")
    Response find(@PathParam("type") String type);

    @GET
    @Path("permissions")
    Response permissionList();

    @GET
    @Path("orchestrators")
    Response orchestrators();
}
