/*
 * Declares the REST contract at /deployfile for turning repository folders into deployfile text
 * and applying such text back.
 */
package com.torrotro.deployit.core.api;

import com.torrotro.xlplatform.documentation.PublicApi;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.jboss.resteasy.annotations.providers.jaxb.Wrapped;

@Path("/deployfile")
@PublicApi
public interface DeployfileService {

    /**
     * Repeated folder query parameters are collected into the list, and the generated deployfile
     * is returned as plain text.
     */
    @Produces(MediaType.TEXT_PLAIN)
    @GET
    @Path("generate")
    @Wrapped(element = "list")
    String generate(@QueryParam("folder") List<String> folder);

    @Consumes(MediaType.TEXT_PLAIN)
    @POST
    @Path("apply")
    void apply(String deployfileContent);

}
