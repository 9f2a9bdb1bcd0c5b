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

@PublicApi
@Path("/deployfile")
@Produces(MediaType.TEXT_PLAIN)
public interface DeployfileService {

    /**
     * Generate a Deployfile from an export of all Configuration Items in a folder.
     *
     * @param folderIds is a list of Folder Ids. Wildcard can be used.
     * @return a deployfile content
     */
    @GET
    @Path("generate")
    @Wrapped(element = "list")
    String generate(@QueryParam("folder") List<String> folderIds);

    /**
     * Apply a deployfile content in string
     *
     * @return task id for Deployfile Apply Task
     */
    @POST
    @Path("apply")
    @Consumes(MediaType.TEXT_PLAIN)
    String apply(String config);

    /**
     * Apply a deployfile in multipart format
     *
     * @return task id for Deployfile Apply Task
     */
    @POST
    @Path("apply")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    String apply(MultipartFormDataInput formData);


    /**
     * Encrypt a yaml file with Secret Passphrase from CLI Properties.
     */
    @POST
    @Path("encrypt")
    @Consumes(MediaType.TEXT_PLAIN)
    String encrypt(String yamlConfigData);
}
