/*
 * Handles POST patch/custom/content/{contentType}. The contentType path segment is used as a file
 * extension to pick a format handler. The raw request stream is then passed to
 * SampleContentService to be validated and turned into SampleContent.
 */
package com.torrotro.deployit.core.rest.api

import com.torrotro.deployit.plugin.service.{FormatSupportProvider, SampleContent, SampleContentService}
import javax.ws.rs.{POST, Path, PathParam, Produces}
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Controller
import org.springframework.web.bind.annotation.RequestBody

import java.io.InputStream

@Path("patch/custom")
@Autowired
@Controller
class CustomContentResource(formatSupportProvider: FormatSupportProvider, sampleContentService: SampleContentService) {

  @POST
  @Path("content/{contentType}")
  @Produces(value = Array[String]("application/json"))
  def processCustomContent(@PathParam("contentType") contentTypeExt: String,@RequestBody requestBody: InputStream): SampleContent = {
    // The handler goes in the service call's second parameter list, so the same service code can
    // work for any supported format.
    val patchFormatSupport = formatSupportProvider.getExtensionSupport(contentTypeExt)
    sampleContentService.validateAndTransformCustomContent(requestBody)(patchFormatSupport)
  }
}
