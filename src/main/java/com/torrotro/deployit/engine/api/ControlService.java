package com.torrotro.deployit.engine.api;

import com.torrotro.deployit.engine.api.dto.Control;
import com.torrotro.xlplatform.documentation.PublicApi;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

/**
 * Control tasks on configuration items: prepare one (with its parameters) and turn it into a task.
 */
@Path("/control")
@Consumes({"application/xml", "application/json"})
@Produces({"application/xml", "application/json"})
@PublicApi
public interface ControlService {

    @GET
    @Path("prepare/{controlName}/{id:.+}")
    Control prepare(@PathParam("controlName") String controlName, @PathParam("id") String id);

    /** Returns the id of the new task. */
    @POST
    String createTask(Control control);
}
