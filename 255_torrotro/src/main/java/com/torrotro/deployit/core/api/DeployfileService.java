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
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;

/**
 * Both apply methods share the "apply" path, and the request Content-Type picks plain text or a
 * multipart upload. Each repeated "folder" query parameter adds one root to generate, so
 * ?folder=A&folder=B gives two roots.
 */
@Path("/deployfile")
@PublicApi
public interface DeployfileService {

    /**
     * Generate a deployfile with the specified CI roots.
     *
     * @param roots the list of root CI paths.
     * @return the deployfile as a string.
     */
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Path("generate")
    @Wrapped(element = "list")
    String generate(@QueryParam("folder") List<String> roots);

    /**
     * Apply the given Deployfile.
     *
     * @param deployfile the deployfile content.
     * @return a list of CIs updated or created.
     */
    @POST
    @Path("apply")
    @Consumes(MediaType.TEXT_PLAIN)
    List<String> apply(String deployfile);

    /**
     * Apply the given Deployfile.
     *
     * @param data upload file.
     * @return list of CIs updated or created
     */
    @POST
    @Path("apply")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    List<String> apply(MultipartFormDataInput data);

    /**
     * Encrypt the data.
     *
     * @param data the data to encrypt.
     * @return the encrypted data.
     */
    @POST
    @Path("encrypt")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    public String encrypt(String data);

}
