package com.torrotro.deployit.engine.api;

import com.torrotro.xlplatform.documentation.PublicApi;
import java.util.List;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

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
}
