/*
 * Declares a JAX-RS interface mapping HTTP calls under /plugin-manager to plugin operations:
 * listing, repository browsing, installing from a repository or an upload, uninstalling,
 * searching, refreshing a repository and fetching logos. The class-level JSON media type applies
 * to every method that does not override it.
 */
package com.torrotro.plugin.manager.rest.api;

import com.torrotro.xlplatform.documentation.PublicApi;

import java.util.Date;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

/**
 * REST endpoint to retrieve and manage plugins.
 */
@Path("/plugin-manager")
@Produces(APPLICATION_JSON)
@PublicApi
public interface PluginResource {

    @GET
    @Produces(APPLICATION_JSON)
    Response list();

    @GET
    @Path("repositories")
    @Produces(APPLICATION_JSON)
    Response listRepositories();

    @GET
    @Path("repositories/{repositoryId}/list")
    @Produces(APPLICATION_JSON)
    Response listRepository(@PathParam("repositoryId") String repositoryId);

    @POST
    @Path("repositories/{repositoryId}/install/{groupId}/{artifactId}/{version}")
    @Produces(APPLICATION_JSON)
    Response installFromRepository(@PathParam("repositoryId") String repositoryId, @PathParam("groupId") String groupId,
                                   @PathParam("artifactId") String artifactId, @PathParam("version") String version);

    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    Response install(MultipartFormDataInput input, @QueryParam("pluginId") String pluginId);

    /**
     * The version template is an optional regex group that keeps its leading slash:
     * /delete/r/g/a/1.0 yields version "/1.0", while /delete/r/g/a yields an empty version.
     */
    @DELETE
    @Path("/delete/{repositoryId}/{groupId}/{artifactId}{version:(/.*)?}")
    Response uninstall(@PathParam("repositoryId") String repositoryId,
                       @PathParam("groupId") String groupId,
                       @PathParam("artifactId") String artifactId,
                       @PathParam("version") String version);

    @GET
    @Path("search/{query}")
    @Produces(APPLICATION_JSON)
    Response search(@PathParam("query") String query);

    /**
     * Returns a bare Date rather than a Response, so it is serialized with the class-level JSON
     * type.
     */
    @POST
    @Path("repositories/{repositoryId}/update")
    Date updateRepository(@PathParam("repositoryId") String repositoryId);

    /**
     * Overrides the class-level JSON type so image bytes can be returned.
     */
    @GET
    @Path("repositories/{repositoryId}/logo/{groupId}/{artifactId}")
    @Produces("image/*")
    Response getLogo(@PathParam("repositoryId") String repositoryId,
                     @PathParam("groupId") String groupId,
                     @PathParam("artifactId") String artifactId);

}
