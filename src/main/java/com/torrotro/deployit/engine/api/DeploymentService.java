/*
 * Declares the JAX-RS deployment endpoints under /deployment, exchanged as JSON, except the two
 * preview methods, which can also answer in XML. The prepare, generate and validate calls all
 * return a Deployment, and the generate and validate calls take one in the body. A Deployment can
 * therefore be passed from one call to the next before createTask submits it.
 */
package com.torrotro.deployit.engine.api;

import com.torrotro.deployit.engine.api.dto.Deployment;
import com.torrotro.deployit.engine.api.dto.SelectedDeployment;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.api.execution.TaskPreviewBlock;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlplatform.documentation.PublicApi;
import java.util.List;
import java.util.Map;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

/**
 * Preparing a deployment (initial, update, undeployment), generating and validating its
 * deployeds, previewing its task, and turning it into a task; also rollback of a task.
 */
@Path("/deployment")
@Consumes("application/json")
@Produces("application/json")
@PublicApi
public interface DeploymentService {

    /**
     * A query parameter left out of the request reaches the implementation as null.
     */
    @GET
    @Path("exists")
    boolean isDeployed(@QueryParam("application") String applicationId, @QueryParam("environment") String environmentId);

    @GET
    @Path("prepare/initial")
    Deployment prepareInitial(@QueryParam("version") String versionId, @QueryParam("environment") String environmentId);

    @GET
    @Path("prepare/update")
    Deployment prepareUpdate(@QueryParam("version") String newVersionId, @QueryParam("deployedApplication") String deployedApplicationId);

    @GET
    @Path("prepare/undeploy")
    Deployment prepareUndeploy(@QueryParam("deployedApplication") String deployedApplicationId);

    @POST
    @Path("prepare/deployeds")
    Deployment prepareAutoDeployeds(Deployment deployment);

    /**
     * This version takes the deployable ids as repeated deployables query parameters alongside the
     * Deployment body; the v2 overload below carries both in one SelectedDeployment body.
     */
    @POST
    @Path("generate/selected")
    Deployment generateSelectedDeployeds(@QueryParam("deployables") List<String> deployableIds, Deployment deployment);

    @POST
    @Path("generate/selected/v2")
    Deployment generateSelectedDeployeds(SelectedDeployment selectedDeployment);

    /**
     * The JAX-RS runtime converts the deployedtype query string into a Type before the call.
     */
    @POST
    @Path("generate/single")
    Deployment generateSingleDeployed(@QueryParam("deployable") String deployableId, @QueryParam("container") String containerId,
                                      @QueryParam("deployedtype") Type deployedType, Deployment deployment);

    @POST
    @Path("validate")
    Deployment validate(Deployment deployment);

    @POST
    @Path("previewblock")
    @Produces({"application/xml", "application/json"})
    TaskPreviewBlock taskPreviewBlock(Deployment deployment);

    /**
     * Shares the Java name taskPreviewBlock with the method above; this one addresses a single
     * step by the block id and step number in the path, and a non-numeric stepNr fails parameter
     * conversion, so the method is not called.
     */
    @POST
    @Path("previewblock/{blockPath}/{stepNr}")
    @Produces({"application/xml", "application/json"})
    StepState taskPreviewBlock(Deployment deployment, @PathParam("blockPath") String blockId, @PathParam("stepNr") int stepNr);

    /** Returns the id of the new task. */
    @POST
    String createTask(Deployment deployment);

    /** Creates a task that rolls back the given deployment task; returns its id. */
    @POST
    @Path("rollback/{taskid}")
    String rollback(@PathParam("taskid") String taskid);

    /**
     * A GET with the three ids as query parameters; any one left out arrives as null.
     */
    @GET
    @Path("dictionary")
    Map<String, String> effectiveDictionary(@QueryParam("environment") String environment, @QueryParam("application") String application,
                                            @QueryParam("container") String container);
}
