package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.api.dto.Deployment;
import java.util.List;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * The 3.x deployment API: prepare a deployment, generate and validate its deployeds, deploy and
 * undeploy. Answers carry a Deployment, or the FullTaskInfo of the task created.
 */
@Path("/deployment")
@Consumes({"application/xml"})
@Produces({"application/xml"})
public interface DeploymentProxy {

    @GET
    @Path("prepare/initial")
    Response prepareInitial(@QueryParam("version") String versionId, @QueryParam("environment") String environmentId);

    @GET
    @Path("prepare/upgrade")
    Response prepareUpgrade(@QueryParam("version") String newVersionId, @QueryParam("deployedApplication") String deployedApplicationId);

    @GET
    @Path("prepare/undeploy")
    Response prepareUndeployApplication(@QueryParam("deployedApplication") String deployedApplicationId);

    @POST
    @Path("generate/all")
    Response generateAllDeployeds(Deployment deployment);

    @POST
    @Path("generate/selected")
    Response generateSelectedDeployeds(@QueryParam("deployables") List<String> deployableIds, Deployment deployment);

    @POST
    @Path("generate/single")
    Response generateSingleDeployed(@QueryParam("deployable") String deployableId, @QueryParam("container") String containerId,
                                    @QueryParam("deployedtype") String deployedType, Deployment deployment);

    @POST
    @Path("validate")
    Response validate(Deployment deployment);

    @POST
    @Path("deploy")
    Response deploy(Deployment deployment);

    @POST
    @Path("undeploy")
    Response undeploy(@QueryParam("deployedApplication") String deployedApplicationId);

    @POST
    @Path("undeploy/application")
    Response undeployApplication(Deployment deployment);
}
