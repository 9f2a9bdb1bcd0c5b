/*
 * REST handlers that read macros: a filtered, paged list, one macro with its content, or its
 * external files. Each handler first runs the inherited no-argument permission check. It then
 * delegates to the service bean qualified as defaultMacroService.
 */
package com.torrotro.deployit.core.rest.impl

import java.util.UUID
import javax.ws.rs.core.Context

import com.torrotro.deployit.core.rest.view.{ExternalFilesView, MacroListItemView, MacroWithContentView}
import com.torrotro.deployit.core.rest.{MacroResource, StitchResource}
import com.torrotro.deployit.engine.api.dto.{Ordering, Paging}
import com.torrotro.deployit.plugin.stitch.service.MacroService
import org.jboss.resteasy.spi.HttpResponse
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.stereotype.Controller

@Controller
@Autowired
class MacroResourceImpl
(
  @Qualifier("defaultMacroService") macroService: MacroService) extends StitchResource with MacroResource {
  @Context
  var response: HttpResponse = _

  override def list(namespaceId: UUID, namePattern: String, order: Ordering, paging: Paging): List[MacroListItemView] = {
    checkPermissions()
    // A null namespace or pattern reaches the service as None. The whole page goes to
    // addPaginationHeaders, but only its items become the body.
    val page = macroService.list(Option(namespaceId), Option(namePattern), paging, order)
    addPaginationHeaders(page, response)
    page.items
  }

  override def getMacro(id: UUID): MacroWithContentView = {
    checkPermissions()
    macroService.findOne(id)
  }

  override def getMacroExternalFiles(id: UUID): List[ExternalFilesView] = {
    checkPermissions()
    macroService.getMacroExternalFilesList(id)
  }
}
