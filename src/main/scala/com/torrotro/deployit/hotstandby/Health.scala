/*
 * Answers GET on /ha/health with an HTTP status showing whether NodeState reports this node active
 * or a passive standby.
 */
package com.torrotro.deployit.hotstandby

import javax.ws.rs.core.Response
import javax.ws.rs.core.Response.Status
import javax.ws.rs.{Path, GET}
import org.springframework.stereotype.Controller
import com.torrotro.xlplatform.hotstandby.NodeState

@Controller
@Path("/ha/health")
class Health() {
  @GET
  def isActive = {
    // A passive node returns 503 with a text body, and an active node returns 204 with no body.
    if (!NodeState.isActive) {
      Response.status(Status.SERVICE_UNAVAILABLE).
        entity("I'm just a passive hot-standby node").build
    } else {
      Response.noContent().build
    }
  }
}
