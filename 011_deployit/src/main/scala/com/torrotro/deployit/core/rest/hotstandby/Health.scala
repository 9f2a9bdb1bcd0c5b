/*
 * Reports at /ha/health whether NodeState marks this cluster node active, so callers can tell the
 * active node from a hot standby.
 */
package com.torrotro.deployit.core.rest.hotstandby

import jakarta.ws.rs.{GET, Path}
import jakarta.ws.rs.core.Response
import com.torrotro.xlplatform.cluster.NodeState
import org.springframework.stereotype.Controller

@Controller
@Path("/ha/health")
class Health {
  @GET
  def isActive = {
    if (!NodeState.isActive) {
      // A passive node answers 503 with a text body. An active node answers 204 with no body.
      Response.status(Response.Status.SERVICE_UNAVAILABLE).entity("I'm just a passive hot-standby node").build()
    } else {
      Response.noContent().build()
    }
  }
}
