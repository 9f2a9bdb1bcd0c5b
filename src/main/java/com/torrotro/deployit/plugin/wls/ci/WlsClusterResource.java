/*
 * Marker type for resources that can be mapped onto a WebLogic cluster.
 */
package com.torrotro.deployit.plugin.wls.ci;

import com.torrotro.deployit.ci.MiddlewareResource;

public interface WlsClusterResource extends MiddlewareResource {
}
