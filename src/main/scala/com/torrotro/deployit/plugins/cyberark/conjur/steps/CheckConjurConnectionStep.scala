/*
 * Defines a deployment step that checks whether the given Conjur server accepts authentication and
 * logs the outcome. A successful check returns SUCCESS. Any exception is logged with its message
 * and cause and becomes FAIL instead of propagating.
 */
package com.torrotro.deployit.plugins.cyberark.conjur.steps

import com.torrotro.deployit.plugin.api.flow.{ExecutionContext, Step, StepExitCode}
import com.torrotro.deployit.plugins.cyberark.conjur.Server

case class CheckConjurConnectionStep(server: Server) extends Step {
  override def getOrder(): Int = 50

  override def getDescription(): String = "Check the connection with the Conjur server."

  override def execute(ctx: ExecutionContext): StepExitCode = {
    try {
      ctx.logOutput("Checking the health status of Conjur.")
      server.authenticate()
      ctx.logOutput(s"Connected to Conjur server [${server.serverAddress}]")
      StepExitCode.SUCCESS
    } catch {
      case e: Exception =>
        ctx.logError(s"Error connecting Conjur server [${server.serverAddress}].")
        ctx.logError(e.getMessage, e)
        StepExitCode.FAIL
    }
  }
}
