package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.api.dto.Deployment;
import com.torrotro.deployit.core.api.dto.FullTaskInfo;
import java.util.List;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;
import org.jboss.resteasy.annotations.ClientResponseType;

/**
 * The CLI's view of the server's /deployment resource (engine.api.DeploymentService): prepare a
 * deployment, generate and validate its deployeds, and create its task. Deployments travel as JSON
 * (core.rest.json.DeploymentJsonReaderWriter); creating a task answers its id, read as a FullTaskInfo
 * (booter.remote.resteasy.TaskIdReader).
 */
@Path("/deployment")
@Consumes({"application/json"})
@Produces({"application/json"})
public interface DeploymentProxy {

    @GET
    @Path("prepare/initial")
    @ClientResponseType(entityType = Deployment.class)
    Response prepareInitial(@QueryParam("version") String versionId, @QueryParam("environment") String environmentId);

    @GET
    @Path("prepare/update")
    @ClientResponseType(entityType = Deployment.class)
    Response prepareUpgrade(@QueryParam("version") String newVersionId, @QueryParam("deployedApplication") String deployedApplicationId);

    @GET
    @Path("prepare/undeploy")
    @ClientResponseType(entityType = Deployment.class)
    Response prepareUndeploy(@QueryParam("deployedApplication") String deployedApplicationId);

    @POST
    @Path("prepare/deployeds")
    @ClientResponseType(entityType = Deployment.class)
    Response generateAllDeployeds(Deployment deployment);

    @POST
    @Path("generate/selected")
    @ClientResponseType(entityType = Deployment.class)
    Response generateSelectedDeployeds(@QueryParam("deployables") List<String> deployableIds, Deployment deployment);

    @POST
    @Path("generate/single")
    @ClientResponseType(entityType = Deployment.class)
    Response generateSingleDeployed(@QueryParam("deployable") String deployableId, @QueryParam("container") String containerId,
                                    @QueryParam("deployedtype") String deployedType, Deployment deployment);

    @POST
    @Path("validate")
    @ClientResponseType(entityType = Deployment.class)
    Response validate(Deployment deployment);

    /** Creates the task of a prepared deployment (also an undeployment); its FullTaskInfo carries the task's id. */
    @POST
    @ClientResponseType(entityType = FullTaskInfo.class)
    Response deploy(Deployment deployment);
}
