/*
 * Works out positions inside submitted content for a given format: getSnippet returns the Snippet
 * for a line, and getPosition returns the line number of a path. Both run their provider call
 * inside handleExceptions. That wrapper turns argument errors and stream read errors into 400
 * responses with suppressed stack traces.
 */
package com.torrotro.deployit.core.rest.api

import com.torrotro.deployit.engine.spi.exception._
import com.torrotro.deployit.plugin.service.FormatSupportProvider
import com.torrotro.deployit.plugin.service.json.JsonSnippetService.Snippet
import javax.ws.rs._
import javax.ws.rs.core.MediaType
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component
import tools.jackson.core.exc.StreamReadException

import java.io.InputStream

@Component
@Autowired
@Path("/patch/snippets")
@Produces(Array(MediaType.APPLICATION_JSON))
class SnippetResource(formatSupportProvider: FormatSupportProvider) {
  @POST
  @Path("{contentType}")
  @Produces(Array(MediaType.APPLICATION_JSON))
  def getSnippet(@PathParam("contentType") contentTypeExt: String, @QueryParam("line") line: Int, content: InputStream): Snippet = {
    handleExceptions {
      formatSupportProvider.getExtensionSupport(contentTypeExt).getSnippet(content, line)
    }
  }

  @POST
  @Path("line/{contentType}")
  @Produces(Array(MediaType.APPLICATION_JSON))
  def getPosition(@PathParam("contentType") contentTypeExt: String, @QueryParam("path") path: String, content: InputStream): Int = {
    handleExceptions {
      formatSupportProvider.getExtensionSupport(contentTypeExt).getPathLine(content, path)
    }
  }

  /**
   * The block is by-name, so the whole call runs inside the try, including the format lookup. Any
   * exception types not matched below pass through unchanged.
   */
  private def handleExceptions[T](block: => T): T = {
    try {
      block
    } catch {
      // An IllegalArgumentException from anywhere in the block is reported as "Line not found.",
      // even one thrown while resolving the format.
      case _: IllegalArgumentException => throw LineNotFoundException()
      case j: StreamReadException => throw InvalidContentException(j)
    }
  }
}

/**
 * Returns HTTP 400 without logging a stack trace. The case class takes no data, so every instance
 * carries the same message.
 */
@HttpResponseCodeResult(statusCode = 400)
@SuppressStackTrace(suppressStackTrace = true)
case class LineNotFoundException() extends DeployitException("Line not found.")

@HttpResponseCodeResult(statusCode = 400)
@SuppressStackTrace(suppressStackTrace = true)
case class InvalidContentException(j: StreamReadException) extends DeployitException(j, "Invalid content.")
