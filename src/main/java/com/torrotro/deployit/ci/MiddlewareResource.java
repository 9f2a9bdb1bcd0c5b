package com.torrotro.deployit.ci;

import java.io.Serializable;

/**
 * Marker for a resource managed by middleware.
 *
 */
public interface MiddlewareResource extends Serializable {
}
