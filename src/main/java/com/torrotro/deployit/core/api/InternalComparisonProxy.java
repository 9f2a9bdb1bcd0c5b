/*
 * Client contract that posts a list of version strings to /internal/compare/{reference} and reads
 * back an XML Comparison.
 */
package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.api.dto.Comparison;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

@Path("/internal/compare")
@Consumes("application/xml")
@Produces("application/xml")
public interface InternalComparisonProxy {
        /**
         * The .* pattern lets the reference span several path segments, so ids containing slashes
         * are kept whole.
         */
        @POST
        @Path("{reference:.*}")
        Comparison compare(@PathParam("reference") String entityId, List<String> versions);
}
