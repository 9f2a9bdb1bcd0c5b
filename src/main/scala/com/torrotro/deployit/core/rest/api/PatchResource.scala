/*
 * Exposes the patch endpoints under /patch: one applies patch entries to a sample, and three
 * validate activators or entries against content. Each method follows the same two steps. First it
 * resolves a format handler from the contentType path segment. Then it calls PatchService or
 * ValidationService, giving the request DTO fields as the first parameter list and the handler as
 * the second.
 */
package com.torrotro.deployit.core.rest.api

import com.torrotro.deployit.core.rest.api.dto.{ApplyPatchesInput, PatchedSample}
import com.torrotro.deployit.model.request.{ValidateActivatorRequest, ValidateActivatorsRequest, ValidatePatchEntryRequest}
import com.torrotro.deployit.model.{InvalidActivator, InvalidActivators, InvalidPatchEntry}
import com.torrotro.deployit.plugin.service.{FormatSupportProvider, PatchService, ValidationService}
import javax.ws.rs._
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Controller

@Controller
@Autowired
@Path("/patch")
class PatchResource(patchService: PatchService,
                    validationService: ValidationService,
                    formatSupportProvider: FormatSupportProvider) {
  @POST
  @Path("apply/{contentType}")
  @Consumes(value = Array[String]("application/json"))
  @Produces(value = Array[String]("application/json"))
  def apply(@PathParam("contentType") contentTypeExt: String, data: ApplyPatchesInput): PatchedSample = {
    // The lookup comes before the service call because the service needs the handler to parse and
    // rewrite the sample in that format.
    val patchFormatSupport = formatSupportProvider.getExtensionSupport(contentTypeExt)
    patchService.applyPatch(data.patchEntries, data.sample)(patchFormatSupport)
  }

  @POST
  @Path("validate/activator/{contentType}")
  @Consumes(value = Array[String]("application/json"))
  def validateActivator(@PathParam("contentType") contentTypeExt: String, request: ValidateActivatorRequest): Option[InvalidActivator] = {
    val patchFormatSupport = formatSupportProvider.getExtensionSupport(contentTypeExt)
    validationService.validateActivator(request.content, request.activator)(patchFormatSupport)
  }

  @POST
  @Path("validate/activators/{contentType}")
  @Consumes(value = Array[String]("application/json"))
  def validateActivators(@PathParam("contentType") contentTypeExt: String, request: ValidateActivatorsRequest): List[InvalidActivators] = {
    val patchFormatSupport = formatSupportProvider.getExtensionSupport(contentTypeExt)
    validationService.validateActivators(request.content, request.activators)(patchFormatSupport)
  }

  @POST
  @Path("validate/entry/{contentType}")
  @Consumes(value = Array[String]("application/json"))
  def validatePatchEntry(@PathParam("contentType") contentTypeExt: String, request: ValidatePatchEntryRequest): Option[InvalidPatchEntry] = {
    val patchFormatSupport = formatSupportProvider.getExtensionSupport(contentTypeExt)
    validationService.validatePatchEntry(request.content, request.entry)(patchFormatSupport)
  }
}
