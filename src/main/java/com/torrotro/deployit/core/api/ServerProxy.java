/*
 * Client interface for server administration under /server: shutdown, server info and a garbage
 * collection trigger, each answering as text/xml.
 */
package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.api.dto.ServerInfo;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.ClientResponseType;

import static javax.ws.rs.core.MediaType.TEXT_XML;

@Path("/server")
@Produces(TEXT_XML)
public interface ServerProxy {

    /**
     * Declares no entity type, so the caller gets only the Response status and raw body, as with
     * gc.
     */
    @POST
    @Path("shutdown")
    Response shutdown();

    @GET
    @Path("info")
    @ClientResponseType(entityType = ServerInfo.class)
    Response getInfo();

    @POST
    @Path("gc")
    Response gc();
}
