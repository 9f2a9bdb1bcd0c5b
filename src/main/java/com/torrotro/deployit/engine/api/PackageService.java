/*
 * Declares the package endpoints: list the names of importable packages, import one by name, or
 * upload a file as multipart; each import returns a configuration item.
 */
package com.torrotro.deployit.engine.api;

import com.torrotro.deployit.core.api.dto.FileUpload;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlplatform.documentation.PublicApi;
import java.util.List;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PathParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import org.jboss.resteasy.annotations.providers.multipart.MultipartForm;

/**
 * The packages on the server that can be imported.
 */
@Path("/package")
@Produces({"application/xml", "application/json"})
@PublicApi
public interface PackageService {

    @GET
    @Path("import")
    List<String> list();

    // The .+ pattern lets file span slashes, so the whole remaining path is one name.
    @POST
    @Path("import/{file:.+}")
    ConfigurationItem importPackage(@PathParam("file") String file);

    @POST
    @Path("upload/{file:.+}")
    @Consumes("multipart/form-data")
    ConfigurationItem upload(@PathParam("file") String file, @MultipartForm FileUpload form);
}
