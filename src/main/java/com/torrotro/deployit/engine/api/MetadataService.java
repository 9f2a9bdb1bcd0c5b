package com.torrotro.deployit.engine.api;

import com.torrotro.deployit.engine.api.security.Permission;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlplatform.documentation.PublicApi;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

/**
 * The type system: descriptors, the type hierarchy, permissions and orchestrators.
 */
@Path("/metadata")
@Produces({"application/xml", "application/json"})
@PublicApi
public interface MetadataService {

    @GET
    @Path("type")
    List<Descriptor> listDescriptors();

    /** For each type name, the names of its supertypes and interfaces. */
    @GET
    @Path("type/inheritance")
    Map<String, Set<String>> inheritance();

    @GET
    @Path("type/{typeName}")
    Descriptor findDescriptor(@PathParam("typeName") Type type);

    @GET
    @Path("permissions")
    List<Permission> listPermissions();

    @GET
    @Path("orchestrators")
    List<String> listOrchestrators();
}
