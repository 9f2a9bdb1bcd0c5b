/*
 * Serves the patch/artifacts endpoints, which fetch the sample content or file info for one
 * configuration item and list deployables that have patchable files. All lookups go to
 * SampleContentService. The list call also works with PaginationService: it caps the requested
 * paging and writes paging headers onto the injected response. The total count is wrapped in a
 * Supplier, so PaginationService decides whether the count query runs at all.
 */
package com.torrotro.deployit.core.rest.api

import ai.digital.deploy.sql.http.enricher.PaginationService
import ai.digital.deploy.sql.model.ArtifactFileInfo
import com.torrotro.deployit.core.rest.resteasy.Workdir
import com.torrotro.deployit.engine.api.dto.{Ordering, Paging}
import com.torrotro.deployit.plugin.service.{SampleContent, SampleContentService}
import javax.ws.rs._
import org.jboss.resteasy.spi.HttpResponse
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Controller

import java.util.function.Supplier
import scala.collection.mutable.ListBuffer
import scala.jdk.CollectionConverters._

@Controller
@Path("patch/artifacts")
@Consumes(Array("application/json"))
@Produces(Array("application/json"))
@Autowired
class ArtifactContentResource(sampleContentService: SampleContentService, paginationService: PaginationService) {

  /**
   * JAX-RS injects the current response here, and setResponse can also set it.
   * listPatchableDeployables needs it to write the paging headers.
   */
  @javax.ws.rs.core.Context private var response: HttpResponse = _

  def setResponse(response: HttpResponse): Unit = this.response = response

  @GET
  @Path("data")
  @Workdir(prefix = "artifact")
  def getArtifactContent(@QueryParam("ciId") ciId: String): SampleContent = {
    sampleContentService.getArtifactContentByCiId(ciId)
  }

  @GET
  @Path("info")
  def getPatchableDeployableInfo(@QueryParam("id") deployableId: String): Option[ArtifactFileInfo] = {
    sampleContentService.getArtifactFileInfoByCiId(deployableId)
  }

  @POST
  @Path("list")
  def listPatchableDeployables(
    @BeanParam paging: Paging,
    @QueryParam("order") order: java.util.List[Ordering],
    versions: java.util.List[String]): java.util.List[ArtifactFileInfo] = {
    val limited = paginationService.getLimitedPaging(paging)
    // If the request has no body, versions is null and the filter becomes an empty list.
    val versionList = Option(versions).map(_.asScala.toList).getOrElse(List.empty)
    val countCis: Supplier[Integer] = () => sampleContentService.countCisWithPatchableFiles(versionList)

    // The original paging and the capped paging are both passed, so the header logic can compare
    // what was asked with what will be served.
    paginationService.addPagingHeaderIfNeeded(paging, limited, paginationService.toSetHeader(response), countCis)
    val ordering = ListBuffer.empty[Ordering]
    ordering ++= order.asScala.toSeq
    // When no order query parameters are sent, results are sorted by filename ascending and then
    // by path ascending.
    if (ordering.isEmpty) {
      ordering.append(new Ordering("filename:asc"))
      ordering.append(new Ordering("path:asc"))
    }
    // The query runs with the capped paging, not the raw request paging.
    sampleContentService.listCisWithPatchableFiles(versionList, ordering.toList, limited).asJava
  }
}
