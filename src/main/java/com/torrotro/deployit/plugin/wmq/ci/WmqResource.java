package com.torrotro.deployit.plugin.wmq.ci;

import com.torrotro.deployit.ci.MiddlewareResource;

/**
 * IBM-MQ Resource CI.
 */
public interface WmqResource extends MiddlewareResource {
}
