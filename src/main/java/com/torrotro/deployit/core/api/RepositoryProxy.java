/*
 * Client interface for the /repository resource, which exchanges XML. Every call returns a raw
 * Response, so callers check its status. Ids use the {id:.+} pattern and may span several path
 * segments. Create and update each have two overloads on the same verb and path: one sends an XML
 * DTO, the other sends ArtifactAndData as multipart/form-data.
 */
package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.api.dto.ArtifactAndData;
import com.torrotro.deployit.core.api.dto.ConfigurationItemDto;
import com.torrotro.deployit.core.api.dto.ConfigurationItemDtos;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * The 3.x repository API on configuration item DTOs: create (also artifacts with their data, and
 * several at once), read, update, move, rename, delete and check existence.
 */
@Path("/repository")
@Consumes({"application/xml"})
@Produces({"application/xml"})
public interface RepositoryProxy {

    @POST
    @Path("ci/{id:.+}")
    Response create(@PathParam("id") String id, ConfigurationItemDto dto);

    // Uses the same POST path as the XML create. The multipart Consumes annotation makes the
    // artifact and its data travel as form-data.
    @POST
    @Path("ci/{id:.+}")
    @Consumes("multipart/form-data")
    Response create(@PathParam("id") String id, ArtifactAndData dto);

    // Sends all DTOs in one request to the 'cis' path, with no id in the path.
    @POST
    @Path("cis")
    Response createMultiple(ConfigurationItemDtos dto);

    @GET
    @Path("ci/{id:.+}")
    Response read(@PathParam("id") String id);

    // The item's id goes in the path and the target location in the 'to' query parameter.
    @POST
    @Path("move/{id:.+}")
    Response move(@PathParam("id") String id, @QueryParam("to") String newLocation);

    // The new name travels as a query parameter, while the id path keeps the current name.
    @POST
    @Path("rename/{id:.+}")
    Response rename(@PathParam("id") String id, @QueryParam("newName") String newName);

    @PUT
    @Path("ci/{id:.+}")
    Response update(@PathParam("id") String id, ConfigurationItemDto dto);

    // This is the multipart counterpart of the XML update above and shares its PUT path.
    @PUT
    @Path("ci/{id:.+}")
    @Consumes("multipart/form-data")
    Response update(@PathParam("id") String id, ArtifactAndData dto);

    @DELETE
    @Path("ci/{id:.+}")
    Response delete(@PathParam("id") String id);

    @GET
    @Path("exists/{id:.+}")
    Response exists(@PathParam("id") String id);
}
