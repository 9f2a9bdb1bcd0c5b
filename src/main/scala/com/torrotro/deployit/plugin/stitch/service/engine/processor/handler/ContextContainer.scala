/*
 * Wraps one DeploymentContext in an immutable case class value with structural equality.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.processor.handler

import com.torrotro.deployit.plugin.stitch.service.engine.context.DeploymentContext

case class ContextContainer(context: DeploymentContext)
