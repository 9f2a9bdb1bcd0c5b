/*
 * Plugin step that asks the operations provider for the Vault server's health and logs its version
 * and its initialized, standby and sealed flags. Any Exception is logged, naming the server
 * address, and becomes a FAIL exit code rather than being rethrown.
 */
package com.torrotro.deployit.plugins.vault.hashicorp.steps

import com.torrotro.deployit.plugin.api.flow.{ExecutionContext, Step, StepExitCode}
import com.torrotro.deployit.plugins.vault.hashicorp.VaultOperationsProvider

final case class CheckVaultConnectionStep(operations: VaultOperationsProvider) extends Step {
  override def getOrder(): Int = 50

  override def getDescription(): String = "Check the connection with the Hashicorp Vault Server."

  override def execute(ctx: ExecutionContext): StepExitCode = {
    try {
      ctx.logOutput("Checking the health status of Vault.")
      val health = operations.health
      ctx.logOutput(s"Vault server version [${health.getVersion}].")
      ctx.logOutput(s"Vault initialized [${health.isInitialized}].")
      ctx.logOutput(s"Vault standby [${health.isStandby}].")
      ctx.logOutput(s"Vault sealed [${health.isSealed}].")
      StepExitCode.SUCCESS
    } catch {
      case e: Exception =>
        // serverAddress is read inside the handler, so if it also throws, that exception leaves
        // execute.
        ctx.logError(s"Error connecting Hashicorp Vault server [${operations.serverAddress}].")
        ctx.logError(e.getMessage, e)
        StepExitCode.FAIL
    }
  }
}
