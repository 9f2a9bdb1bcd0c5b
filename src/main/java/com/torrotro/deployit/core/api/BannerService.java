package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.api.dto.BannerInfo;
import com.torrotro.xlplatform.documentation.PublicApiRef;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.MediaType.APPLICATION_XML;

/**
 * Banner messages are keyed by BannerKind. The GET takes the kind as the query parameter "kind".
 * The PUT carries the kind inside the BannerInfo body, so each call configures exactly one kind.
 */
@PublicApiRef
@Path("/banner")
public interface BannerService {
    /**
     * Use for retrieving banner info
     *
     * @param kindFilter filter as kind of info
     */
    @GET
    @Produces({APPLICATION_XML, APPLICATION_JSON})
    BannerInfo getBannerInfo(@QueryParam("kind") BannerInfo.BannerKind kindFilter);

    /**
     * <p>
     * Configure banner message. One message can exist for each kind.
     * </p>
     * <p>
     * Use for creating, updating. To delete, just updating with empty content
     * </p>
     *
     * @param info banner info to add/update
     */
    @PUT
    @Consumes({APPLICATION_XML, APPLICATION_JSON})
    void updateBannerInfo(BannerInfo info);
}
