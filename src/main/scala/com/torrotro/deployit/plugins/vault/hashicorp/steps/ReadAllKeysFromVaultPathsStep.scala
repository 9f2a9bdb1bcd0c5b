/*
 * Plugin step that reads each secret path of a vault dictionary through the operations provider.
 * It logs the keys found at each path, or an error for a missing one, then logs all keys together.
 * Missing paths still end in SUCCESS; only an exception gives FAIL.
 */
package com.torrotro.deployit.plugins.vault.hashicorp.steps

import com.torrotro.deployit.plugin.api.flow.{ExecutionContext, Step, StepExitCode}
import com.torrotro.deployit.plugins.vault.hashicorp.{Dictionary, VaultOperationsProvider}

case class ReadAllKeysFromVaultPathsStep(vaultDictionary: Dictionary, operations: VaultOperationsProvider) extends Step {
  override def getOrder(): Int = 50

  override def getDescription(): String = "Read all keys available for vault dictionary secret paths."

  override def execute(ctx: ExecutionContext): StepExitCode = {
    try {
      var keys: List[String] = List()
      vaultDictionary.secretPaths.forEach { path =>
        operations.readSecret(path) match {
          case Some(secret) => {
            // Keys are appended in path order and duplicates are kept, so paths holding keys [a,
            // b] and [b] give a, b, b.
            keys = keys ++ secret.keys.toList
            ctx.logOutput(s"Secret for path [$path] found, available keys [${secret.keys.mkString(", ")}].")
          }
          case None => ctx.logError(s"Secret for path [$path] not found.")
        }
      }
      ctx.logOutput(s"Available keys for vault dictionary [${vaultDictionary.getId}]: [${keys.mkString(", ")}].")
      StepExitCode.SUCCESS
    } catch {
      case e: Exception =>
        ctx.logError(s"Error reading keys from vault dictionary [${vaultDictionary.getId}].")
        ctx.logError(e.getMessage, e)
        StepExitCode.FAIL
    }
  }
}
