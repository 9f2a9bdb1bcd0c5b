/*
 * Client interface for the /reference resource, which answers in XML. Each method returns a raw
 * Response whose entity type for the RESTEasy client is declared by ClientResponseType. Callers
 * check the status and read the entity themselves.
 */
package com.torrotro.deployit.core.api;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import org.jboss.resteasy.annotations.ClientResponseType;

/**
 * The 3.x reference data: type descriptors, permissions and orchestrators.
 */
@Path("/reference")
@Produces({"application/xml"})
public interface ReferenceDataProxy {

    @GET
    @Path("descriptors")
    @ClientResponseType(entityType = com.torrotro.deployit.core.api.dto.ConfigurationItemDescriptorList.class)
    Response list();

    // The type is a single path segment, since no regex widens the parameter as it does elsewhere.
    @GET
    @Path("descriptors/{type}")
    @ClientResponseType(entityType = com.torrotro.deployit.core.api.dto.ConfigurationItemDescriptorDto.class)
    Response find(@PathParam("type") String type);

    @GET
    @Path("permissions")
    @ClientResponseType(entityType = com.torrotro.deployit.core.api.dto.Permissions.class)
    Response permissionList();

    @GET
    @Path("orchestrators")
    @ClientResponseType(entityType = com.torrotro.deployit.core.api.dto.Orchestrators.class)
    Response orchestrators();
}
