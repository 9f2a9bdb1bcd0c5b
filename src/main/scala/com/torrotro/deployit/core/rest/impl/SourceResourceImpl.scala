/*
 * REST handlers that test a connection described by the submitted DTO and list the sync state of
 * every source. Both run the inherited no-argument permission check first.
 */
package com.torrotro.deployit.core.rest.impl

import javax.ws.rs.core.Context

import com.torrotro.deployit.core.rest.{SourceResource, StitchResource}
import com.torrotro.deployit.core.rest.dto.CheckConnectionDTO
import com.torrotro.deployit.core.rest.view.SourceSyncStateListView
import com.torrotro.deployit.plugin.stitch.service.{SourceService, SourceSyncStateService}
import org.jboss.resteasy.spi.HttpResponse
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Controller

@Controller
@Autowired
class SourceResourceImpl
(
  sourceService: SourceService,
  sourceSyncService: SourceSyncStateService
) extends StitchResource with SourceResource {
  @Context
  var response: HttpResponse = _

  override def checkConnection(checkConnectionDTO: CheckConnectionDTO): Unit = {
    checkPermissions()
    // The endpoint returns no body, so the caller learns the outcome only from normal completion
    // or a thrown error.
    sourceService.checkConnection(checkConnectionDTO)
  }

  override def listStates(): List[SourceSyncStateListView] = {
    checkPermissions()
    sourceSyncService.listAllStates()
  }
}
