/*
 * Declares the JAX-RS repository endpoints, exchanging configuration items as XML or JSON.
 * Single-item calls address an item by an id in the path after ci/, while bulk calls under cis/
 * carry a list in the body. The query calls add features version by version, from plain filters,
 * to an id pattern, to matching properties sent in a POST body.
 */
package com.torrotro.deployit.engine.api;

import com.torrotro.deployit.engine.api.dto.ArtifactAndData;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemProperties;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlplatform.documentation.PublicApi;
import java.util.List;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import org.joda.time.DateTime;

/**
 * The repository of configuration items: read, query, create, update, move, copy, rename,
 * validate and delete, one at a time or in bulk. Artifacts come with their file as multipart.
 */
@Path("/repository")
@Consumes({"application/xml", "application/json"})
@Produces({"application/xml", "application/json"})
@PublicApi
public interface RepositoryService {

    // The .+ pattern lets the id span slashes, so the whole id after ci/ is one parameter.
    @GET
    @Path("ci/{ID:.+}")
    ConfigurationItem read(@PathParam("ID") String id);

    // Uses POST so that the list of ids can travel in the body.
    @POST
    @Path("cis/read")
    List<ConfigurationItem> read(List<String> ids);

    // page and resultsPerPage are primitive longs, so leaving one out gives 0 rather than null;
    // the Java parameter resultPerPage is bound to the query name resultsPerPage.
    @GET
    @Path("query")
    List<ConfigurationItemId> query(@QueryParam("type") Type type, @QueryParam("parent") String parent, @QueryParam("ancestor") String ancestor,
                                    @QueryParam("namePattern") String namePattern, @QueryParam("lastModifiedBefore") DateTime lastModifiedBefore,
                                    @QueryParam("lastModifiedAfter") DateTime lastModifiedAfter, @QueryParam("page") long page,
                                    @QueryParam("resultsPerPage") long resultPerPage);

    /** As query, also matching on a pattern of the whole id. */
    @GET
    @Path("v2/query")
    List<ConfigurationItemId> queryV2(@QueryParam("type") Type type, @QueryParam("parent") String parent, @QueryParam("ancestor") String ancestor,
                                      @QueryParam("namePattern") String namePattern, @QueryParam("idPattern") String idPattern,
                                      @QueryParam("lastModifiedBefore") DateTime lastModifiedBefore, @QueryParam("lastModifiedAfter") DateTime lastModifiedAfter,
                                      @QueryParam("page") long page, @QueryParam("resultsPerPage") long resultPerPage);

    /** As v2, also matching the property values in the body. */
    @POST
    @Path("v3/query")
    @Consumes("application/json")
    List<ConfigurationItemId> queryV3(@QueryParam("type") Type type, @QueryParam("parent") String parent, @QueryParam("ancestor") String ancestor,
                                      @QueryParam("namePattern") String namePattern, @QueryParam("idPattern") String idPattern,
                                      @QueryParam("lastModifiedBefore") DateTime lastModifiedBefore, @QueryParam("lastModifiedAfter") DateTime lastModifiedAfter,
                                      @QueryParam("page") long page, @QueryParam("resultsPerPage") long resultPerPage, ConfigurationItemProperties properties);

    /** The items that may be the value of a reference property of the item in the body. */
    @POST
    @Path("candidate-values")
    List<ConfigurationItemId> candidateValues(@QueryParam("propertyName") String propertyName, @QueryParam("namePattern") String namePattern,
                                              @QueryParam("page") long page, @QueryParam("resultsPerPage") long resultPerPage, ConfigurationItem ci);

    // Shares its path and HTTP method with the multipart create below; the request's Content-Type
    // decides which one runs, XML or JSON here and multipart/form-data there.
    @POST
    @Path("ci/{ID:.+}")
    ConfigurationItem create(@PathParam("ID") String id, ConfigurationItem ci);

    @POST
    @Path("ci/{ID:.+}")
    @Consumes("multipart/form-data")
    ConfigurationItem create(@PathParam("ID") String id, ArtifactAndData aad);

    // No id appears in the path here, so the items' ids come from the body.
    @POST
    @Path("cis")
    List<ConfigurationItem> create(List<ConfigurationItem> cis);

    // Same pairing as create: the multipart overload takes the item with its file, and this one
    // takes the item alone.
    @PUT
    @Path("ci/{ID:.+}")
    ConfigurationItem update(@PathParam("ID") String id, ConfigurationItem ci);

    @PUT
    @Path("ci/{ID:.+}")
    @Consumes("multipart/form-data")
    ConfigurationItem update(@PathParam("ID") String id, ArtifactAndData aad);

    @PUT
    @Path("cis")
    List<ConfigurationItem> update(List<ConfigurationItem> cis);

    // A move or copy takes its target from the to query parameter, whereas rename takes only a new
    // name in newName.
    @POST
    @Path("move/{ID:.+}")
    ConfigurationItem move(@PathParam("ID") String id, @QueryParam("to") String targetId);

    @POST
    @Path("copy/{ID:.+}")
    ConfigurationItem copy(@PathParam("ID") String id, @QueryParam("to") String targetId);

    @POST
    @Path("rename/{ID:.+}")
    ConfigurationItem rename(@PathParam("ID") String id, @QueryParam("newName") String targetName);

    /** Returns the items, each with the validation messages found on it. */
    @POST
    @Path("validate")
    List<ConfigurationItem> validate(List<ConfigurationItem> cis);

    // A single deletion uses DELETE on the item's path, while deleteList below uses POST so the
    // ids can go in the body.
    @DELETE
    @Path("ci/{ID:.+}")
    void delete(@PathParam("ID") String id);

    @POST
    @Path("cis/delete")
    void deleteList(List<String> ids);

    @GET
    @Path("exists/{ID:.+}")
    Boolean exists(@PathParam("ID") String id);
}
