/*
 * Declares the /deployfile REST contract: a GET that produces deployfile text for the requested
 * folders, and two POSTs on one apply path that take the contents as raw text or as a multipart
 * form.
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

import org.jboss.resteasy.annotations.providers.jaxb.Wrapped;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;

/**
 * Service for deployfile generation and executions
 */

@Path("/deployfile")
@PublicApi
public interface DeployfileService {
    /**
     * Repeating the folder query parameter gives one list entry per occurrence.
     */
    @GET
    @Produces("text/plain")
    @Path("generate")
    @Wrapped(element = "list")
    String generate(@QueryParam("folder") List<String> folder);

    @POST
    @Path("apply")
    @Consumes("text/plain")
    void apply(String contents);


    /**
     * JAX-RS picks this over the plain-text apply by the request's Content-Type, since both share
     * the POST apply path.
     */
    @POST
    @Path("apply")
    @Consumes("multipart/form-data")
    void apply(MultipartFormDataInput input);
}
