package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.api.dto.Comparison;
import com.torrotro.deployit.core.api.dto.Revision;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import java.util.List;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

/**
 * The version history of a configuration item: its revisions, one revision ("current" for the
 * stored item), and a comparison of revisions (the first against the rest).
 */
@Path("/internal/history")
@Consumes({"application/xml", "application/json"})
@Produces({"application/xml", "application/json"})
public interface InternalHistoryProxy {

    @GET
    @Path("revisions/{id:.+}")
    List<Revision> readRevisions(@PathParam("id") String id);

    @GET
    @Path("revision/{revision}/{id:.+}")
    ConfigurationItem readRevision(@PathParam("id") String id, @PathParam("revision") String revisionName);

    @POST
    @Path("compare/{id:.+}")
    Comparison compare(@PathParam("id") String id, List<String> revisionNames);
}
