/*
 * Marker type for resources mapped onto a WebLogic server.
 */
package com.torrotro.deployit.plugin.wls.ci;

import com.torrotro.deployit.ci.MiddlewareResource;

public interface WlsServerResource extends MiddlewareResource {
}
