/*
 * Checks a secret at a Vault path during a deployment flow and turns the result into a step exit
 * code. A non-empty key reads one value, which must equal the expected value when one is given.
 * Without a key, the whole secret is read and its key names are logged. Any exception is logged
 * with the server address and reported as FAIL.
 */
package com.torrotro.deployit.plugins.vault.hashicorp.steps

import com.torrotro.deployit.plugin.api.flow.{ExecutionContext, Step, StepExitCode}
import com.torrotro.deployit.plugins.vault.hashicorp.{ReadSecretParameters, VaultOperationsProvider}

final case class ReadSecretFromVaultStep(params: ReadSecretParameters, operations: VaultOperationsProvider) extends Step {
  override def getOrder(): Int = 50

  override def getDescription(): String = "Read secret from Hashicorp Vault server"

  override def execute(ctx: ExecutionContext): StepExitCode = {
    try {
      val path = params.pathToSecret
      val kvBackendVersion = params.kvBackendVersion
      Option(params.key) match {
        // A null or empty key falls through to the whole-secret read below.
        case Some(key) if key.nonEmpty =>
          operations.readSecretValue(path, key, kvBackendVersion) match {
            case Some(secretValue) if params.expectedValue != null && params.expectedValue.nonEmpty =>
              // Exact string equality: a stored "abc" against an expected "abc " fails.
              if (secretValue == params.expectedValue) {
                ctx.logOutput(s"Secret for path [$path] and key [$key] found with matching value.")
                StepExitCode.SUCCESS
              } else {
                ctx.logOutput(s"Secret for path [$path] and key [$key] found, but values don't match.")
                StepExitCode.FAIL
              }
            // This guard is the complement of the one above, so every found value ends in one
            // branch.
            case Some(_) if params.expectedValue == null || params.expectedValue.isEmpty =>
              ctx.logOutput(s"Secret for path [$path] and key [$key] found with an existing value.")
              StepExitCode.SUCCESS
            case None =>
              ctx.logError(s"Secret for path [$path] and key [$key] not found.")
              StepExitCode.FAIL
          }
        case _ =>
          operations.readSecret(path, kvBackendVersion) match {
            case Some(secret) =>
              // Only key names are logged, never the secret values.
              ctx.logOutput(s"Secret for path [$path] found with [${secret.keys.mkString(", ")}] keys. Use specific key and expectedValue to match the result.")
              StepExitCode.SUCCESS
            case None =>
              ctx.logError(s"Secret for path [$path] not found.")
              StepExitCode.FAIL
          }
      }
    } catch {
      // Exceptions from the reads become FAIL instead of leaving the step.
      case e: Exception =>
        ctx.logError(s"Error getting secret from Hashicorp Vault server [${operations.serverAddress}].")
        ctx.logError(e.getMessage, e)
        StepExitCode.FAIL
    }
  }
}
