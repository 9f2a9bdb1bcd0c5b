package com.torrotro.deployit.engine.api;

import com.torrotro.deployit.engine.api.dto.ServerInfo;
import com.torrotro.deployit.engine.api.dto.ServerState;
import com.torrotro.xlplatform.documentation.PublicApi;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

/**
 * Perform actions on the server
 */
@Path("/server")
@Produces({"text/xml", "application/xml"})
@PublicApi
public interface ServerService {

    /**
     * Get information about this Deployit server
     *
     * @return information about the server
     */
    @GET
    @Path("info")
    ServerInfo getInfo();

    /**
     * Issue a server shutdown.
     */
    @POST
    @Path("shutdown")
    void shutdown();

    /**
     * Reload the XL License.
     */
    @POST
    @Path("license/reload")
    void licenseReload();

    /**
     * Issue a garbage collection.
     */
    @POST
    @Path("gc")
    void gc();


    /**
     * Logout user.
     */
    @POST
    @Path("logout")
    void logout();

    @POST
    @Path("maintenance/start")
    void startMaintenance();

    @POST
    @Path("maintenance/stop")
    void stopMaintenance();

    @GET
    @Path("state")
    ServerState getState();

}
