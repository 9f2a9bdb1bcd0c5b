package com.torrotro.deployit.core.rest

import javax.ws.rs._
import javax.ws.rs.core.MediaType.{APPLICATION_JSON, TEXT_PLAIN}
import javax.ws.rs.ext.{ContextResolver, Provider}

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.scala.DefaultScalaModule

import java.util.UUID

import com.torrotro.deployit.core.rest.dto.{CheckConnectionDTO, NewRulesFileDTO, UpdateRulesFileDTO}
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource
import com.torrotro.deployit.core.rest.view._
import com.torrotro.deployit.engine.api.dto.{Deployment, DryRunDeploymentDto, Ordering, Paging, SaveFileDto}
import com.torrotro.deployit.security.permission.{Permission, StitchPermissions}
import org.jboss.resteasy.spi.HttpResponse
import org.springframework.stereotype.Component

/** JSON of the Scala lists and case classes that the Stitch resources answer; other types keep the default mapper. */
@Component
@Provider
class ScalaObjectMapperResolver extends ContextResolver[ObjectMapper] {
  private val mapper = new ObjectMapper().registerModule(DefaultScalaModule)
  override def getContext(t: Class[_]): ObjectMapper =
    if (classOf[scala.collection.Iterable[_]].isAssignableFrom(t) || classOf[Product].isAssignableFrom(t)) mapper else null
}

/** Base of the Stitch resources: every call needs the Stitch view permission. Their listings count pages from 0 (page 0 when none is asked for). */
abstract class StitchResource extends AbstractSecuredResource {
  def checkPermissions(): Unit = checkPermission(StitchPermissions.VIEW)

  /** The view permission, and the permission on the source CI. */
  def checkPermissions(sourceId: String, permission: Permission): Unit = {
    checkPermissions()
    checkPermission(permission, sourceId)
  }

  /** The paging of a page goes in the response headers. */
  def addPaginationHeaders(page: PageableView[_], response: HttpResponse): Unit = {
    response.getOutputHeaders.putSingle(Paging.X_TOTAL_COUNT_HEADER, Long.box(page.totalCount))
    response.getOutputHeaders.putSingle("X-Has-Next", Boolean.box(page.hasNext))
  }
}

@Path("/stitch/source")
@Consumes(Array(APPLICATION_JSON))
@Produces(Array(APPLICATION_JSON))
trait SourceResource {
  @POST @Path("check-connection")
  def checkConnection(checkConnectionDTO: CheckConnectionDTO): Unit

  @GET @Path("states")
  def listStates(): List[SourceSyncStateListView]
}

@Path("/stitch/namespace")
@Produces(Array(APPLICATION_JSON))
trait NamespaceResource {
  @GET
  def list(@QueryParam("namePattern") namePattern: String, @QueryParam("order") order: Ordering,
           @QueryParam("page") @DefaultValue("0") page: Int, @QueryParam("resultsPerPage") @DefaultValue("-1") resultsPerPage: Int): List[NamespaceListItemView] =
    list(namePattern, order, new Paging(page, resultsPerPage))

  def list(namePattern: String, order: Ordering, paging: Paging): List[NamespaceListItemView]
}

@Path("/stitch/changeset")
@Produces(Array(APPLICATION_JSON))
trait ChangeSetResource {
  @GET @Path("{sourceId:.+}/branches")
  def listBranches(@PathParam("sourceId") sourceId: String, @QueryParam("namePattern") namePattern: String): List[String]

  @POST @Path("{sourceId:.+}/branch/{branchName}/publish")
  def publish(@PathParam("sourceId") sourceId: String, @PathParam("branchName") branchName: String): PublishView

  @DELETE @Path("{sourceId:.+}/branch/{branchName}")
  def deleteChangeSet(@PathParam("sourceId") sourceId: String, @PathParam("branchName") branchName: String): Unit
}

@Path("/stitch/rule")
@Consumes(Array(APPLICATION_JSON))
@Produces(Array(APPLICATION_JSON))
trait RuleResource {
  /** The rules of a source branch, as in Git. */
  @GET @Path("branch")
  def list(@QueryParam("namespaceId") namespaceId: UUID, @QueryParam("namePattern") namePattern: String,
           @QueryParam("sourceId") sourceId: String, @QueryParam("branchName") branchName: String): List[RuleListItemView]

  @GET
  def list(@QueryParam("namespaceId") namespaceId: UUID, @QueryParam("namePattern") namePattern: String, @QueryParam("order") order: Ordering,
           @QueryParam("page") @DefaultValue("0") page: Int, @QueryParam("resultsPerPage") @DefaultValue("-1") resultsPerPage: Int): List[RuleListItemView] =
    list(namespaceId, namePattern, order, new Paging(page, resultsPerPage))

  def list(namespaceId: UUID, namePattern: String, order: Ordering, paging: Paging): List[RuleListItemView]

  @GET @Path("{id}")
  def getRule(@PathParam("id") id: UUID): RuleWithContentView

  @GET @Path("{id}/external-files")
  def getRuleExternalFiles(@PathParam("id") id: UUID): List[ExternalFilesView]

  @PUT
  def createOrUpdate(saveFileDto: SaveFileDto): Unit

  @POST @Path("validate")
  def validateNewRulesFile(newRulesFileDTO: NewRulesFileDTO): Unit

  @POST @Path("validate-update")
  def validateUpdateRulesFileAndReturnContent(updateRulesFileDTO: UpdateRulesFileDTO): RuleWithSourceContentView
}

@Path("/stitch/macro")
@Produces(Array(APPLICATION_JSON))
trait MacroResource {
  @GET
  def list(@QueryParam("namespaceId") namespaceId: UUID, @QueryParam("namePattern") namePattern: String, @QueryParam("order") order: Ordering,
           @QueryParam("page") @DefaultValue("0") page: Int, @QueryParam("resultsPerPage") @DefaultValue("-1") resultsPerPage: Int): List[MacroListItemView] =
    list(namespaceId, namePattern, order, new Paging(page, resultsPerPage))

  def list(namespaceId: UUID, namePattern: String, order: Ordering, paging: Paging): List[MacroListItemView]

  @GET @Path("{id}")
  def getMacro(@PathParam("id") id: UUID): MacroWithContentView

  @GET @Path("{id}/external-files")
  def getMacroExternalFiles(@PathParam("id") id: UUID): List[ExternalFilesView]
}

/** Stitch rules tried on a deployment: rules given as YAML and those of a change set (a source branch). */
@Path("/stitch/dry-run")
@Consumes(Array(APPLICATION_JSON))
@Produces(Array(APPLICATION_JSON))
trait DryRunResource {
  /** The conversion errors of the given rules files; none when they all convert. */
  @POST @Path("validate")
  def validateRules(stitchRulesYaml: java.util.List[String]): java.util.List[String]

  @POST
  def dryRun(deployment: DryRunDeploymentDto): PreviewResult

  /** The document of an invocation of the deployed before and after the processors up to the given one. */
  @POST @Path("{deployedName}/{invocationIndex}/{processorId}")
  def dryRun(@PathParam("deployedName") deployedName: String, @PathParam("invocationIndex") invocationIndex: Int,
             @PathParam("processorId") processorId: UUID, deployment: DryRunDeploymentDto): InvocationDiffView

  @POST @Path("diff") @Produces(Array(TEXT_PLAIN))
  def diff(diff: InvocationOutput): String
}

/** What the rules of the main branches do to the files of a deployment. */
@Path("/stitch/preview")
@Consumes(Array(APPLICATION_JSON))
@Produces(Array(APPLICATION_JSON))
trait PreviewResource {
  @POST
  def preview(deployment: Deployment): PreviewResult

  @POST @Path("{deployedName}/{invocationId}/{processorId}")
  def preview(@PathParam("deployedName") deployedName: String, @PathParam("invocationId") invocationId: Int,
              @PathParam("processorId") processorId: UUID, deployment: Deployment): InvocationDiffView

  /** Whether a rule applies to the deployment. */
  @POST @Path("evaluate")
  def hasStitchPreview(deployment: Deployment): StitchEvaluationView
}
