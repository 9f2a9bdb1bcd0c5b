package com.torrotro.deployit.engine.api;

import com.torrotro.deployit.engine.api.dto.Inspection;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlplatform.documentation.PublicApi;
import java.util.List;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

/**
 * Inspection (discovery) of middleware: prepare it for a configuration item, run it as a task,
 * and read the configuration items the task found.
 */
@Path("/inspection")
@Consumes({"application/xml", "application/json"})
@Produces({"application/xml", "application/json"})
@PublicApi
public interface InspectionService {

    @POST
    @Path("prepare")
    Inspection prepare(ConfigurationItem configurationItem);

    @GET
    @Path("prepare/{id:.+}")
    Inspection prepare(@PathParam("id") String id);

    /** Returns the id of the new task. */
    @POST
    String createTask(Inspection inspection);

    @GET
    @Path("retrieve/{taskId}")
    List<ConfigurationItem> retrieveInspectionResults(@PathParam("taskId") String taskId);
}
