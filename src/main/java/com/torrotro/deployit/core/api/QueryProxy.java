/*
 * Client interface for /query that pages through configuration item ids using type, property,
 * parent and name filters. It can also read many items in one POST, compare items against a
 * reference item, and search by type and date. The calls that return ConfigurationItemIds can feed
 * readMultiple to load full items.
 */
package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.api.dto.Comparison;
import com.torrotro.deployit.core.api.dto.ConfigurationItemDtos;
import com.torrotro.deployit.core.api.dto.ConfigurationItemIds;
import com.torrotro.deployit.core.api.dto.PropertyValue;
import com.torrotro.deployit.core.api.resteasy.Date;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.ClientResponseType;

import static javax.ws.rs.core.MediaType.APPLICATION_XML;

@Path("/query")
@Consumes(APPLICATION_XML)
@Produces(APPLICATION_XML)
public interface QueryProxy {

    /**
     * Each PropertyValue in properties becomes its own repeated property query parameter. The
     * primitive archetype, page and resultsPerPage arguments always carry a value, so passing 0
     * sends page=0 rather than leaving the parameter out.
     */
    @GET()
    @ClientResponseType(entityType = ConfigurationItemIds.class)
    public Response list(@QueryParam("typeName") final String typeName, @QueryParam("archetype") final boolean archetype,
                         @QueryParam("page") final long page, @QueryParam("resultsPerPage") final long resultsPerPage,
                         @QueryParam("property") final List<PropertyValue> properties, @QueryParam("parent") final String parent,
                         @QueryParam("name") final String name);

    /**
     * The ids are posted as the XML body, so many items come back in one round trip.
     */
    @POST()
    @Path("read-multiple")
    @ClientResponseType(entityType = ConfigurationItemDtos.class)
    public Response readMultiple(ConfigurationItemIds ids);

	/**
	 * Unlike the other templates, reference uses the greedy .* pattern and still takes slashes.
	 * Each entry in idList is sent as a repeated id parameter, for example ?id=a&id=b.
	 */
	@GET
	@Path("compare/{reference:.*}")
    @ClientResponseType(entityType = Comparison.class)
	public Response compare(@PathParam("reference") String referenceObjectId,
			@QueryParam("id") List<String> idList);
	
	/**
	 * Returns ids, not full items; pass them to readMultiple to load the objects themselves.
	 */
	@GET()
	@Path("search")
	@ClientResponseType(entityType = ConfigurationItemIds.class)
	public Response search(@QueryParam("typeName") String typeName,
						@QueryParam("before") Date before);
	
}
