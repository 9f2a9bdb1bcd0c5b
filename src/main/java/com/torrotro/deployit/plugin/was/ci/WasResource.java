/*
 * Marker type placing these resources under MiddlewareResource; it declares no methods.
 */
package com.torrotro.deployit.plugin.was.ci;

import com.torrotro.deployit.ci.MiddlewareResource;

public interface WasResource extends MiddlewareResource {
}
