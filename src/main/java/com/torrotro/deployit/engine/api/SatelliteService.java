/*
 * Read-only REST endpoints for one satellite, addressed by its configuration item id: its status,
 * and the hosts it serves as a filtered, paged and sorted list. The count endpoint takes the same
 * id and name filter as the listing but no paging or order, so a client can learn the total before
 * asking for pages.
 */
package com.torrotro.deployit.engine.api;

import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.api.dto.Ordering;
import com.torrotro.deployit.engine.api.dto.Paging;
import com.torrotro.deployit.engine.api.dto.SatelliteInfo;
import com.torrotro.xlplatform.documentation.PublicApi;
import java.util.List;
import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

/**
 * Satellites: their state and plugins, and the hosts they serve.
 */
@Path("/satellite")
@Produces({"application/xml", "application/json"})
@PublicApi
public interface SatelliteService {

    // The {ID:.+} pattern lets the id span several path segments, so an id such as
    // Infrastructure/sat1 reaches ciId whole instead of failing to match.
    @GET
    @Path("info/{ID:.+}")
    SatelliteInfo getInfo(@PathParam("ID") String ciId);

    @GET
    @Path("hosts/{ID:.+}")
    List<ConfigurationItemId> listHosts(@PathParam("ID") String ciId, @QueryParam("name") String name,
                                        @BeanParam Paging paging, @QueryParam("order") Ordering order);

    @GET
    @Path("hosts/count/{ID:.+}")
    Integer countHosts(@PathParam("ID") String ciId, @QueryParam("name") String name);
}
