/*
 * REST contract for configuration as code under /devops-as-code. apply takes a YAML text body, and
 * generate builds YAML for a repository path, with flags that choose the extra sections. Both
 * return an XLDAsCodeResult.
 */
package com.torrotro.deployit.engine.api;

import com.torrotro.deployit.engine.api.dto.XLDAsCodeResult;
import com.torrotro.xlplatform.documentation.PublicApi;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

/**
 * Configuration as code: apply a YAML definition, or generate one for a repository path.
 */
@Path("/devops-as-code")
@Produces({"application/json", "application/xml"})
@PublicApi
public interface XLDAsCodeService {

    // The body is taken as one raw String, whether it is sent as plain text or as either YAML
    // media type.
    @POST
    @Path("apply")
    @Consumes({"text/plain", "application/x-yaml", "text/vnd.yaml"})
    XLDAsCodeResult apply(String yamlContent);

    // The flags are primitive booleans, so any flag left out of the query string arrives as false.
    @GET
    @Path("generate")
    XLDAsCodeResult generate(@QueryParam("path") String path, @QueryParam("globalPermissions") boolean globalPermissions,
                             @QueryParam("roles") boolean roles, @QueryParam("users") boolean users,
                             @QueryParam("secrets") boolean includeSecrets, @QueryParam("defaults") boolean includeDefaults);
}
