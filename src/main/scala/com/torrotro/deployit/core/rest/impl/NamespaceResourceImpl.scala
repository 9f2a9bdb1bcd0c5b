/*
 * REST handler that lists namespaces one page at a time, optionally filtered by a name pattern,
 * after the inherited permission check.
 */
package com.torrotro.deployit.core.rest.impl

import javax.ws.rs.core.Context

import com.torrotro.deployit.core.rest.{NamespaceResource, StitchResource}
import com.torrotro.deployit.core.rest.view.NamespaceListItemView
import com.torrotro.deployit.engine.api.dto.{Ordering, Paging}
import com.torrotro.deployit.plugin.stitch.service.NamespaceService
import org.jboss.resteasy.spi.HttpResponse
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Controller

@Controller
@Autowired
class NamespaceResourceImpl
(
  namespaceService: NamespaceService) extends StitchResource with NamespaceResource {

  @Context
  var response: HttpResponse = _

  override def list(namePattern: String, order: Ordering, paging: Paging): List[NamespaceListItemView] = {
    checkPermissions()
    // A null pattern becomes None. The page and the injected response go to addPaginationHeaders,
    // while only page.items is returned as the body.
    val page = namespaceService.list(Option(namePattern), paging, order)
    addPaginationHeaders(page, response)
    page.items
  }
}
