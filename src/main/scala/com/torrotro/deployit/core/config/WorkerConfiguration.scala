/*
 * Collects the server and worker settings Spring injects from placeholders with defaults, and
 * creates an RSA key pair once per instance whose encoded public key and private key are exposed
 * as fields.
 */
package com.torrotro.deployit.core.config

import com.torrotro.xlplatform.distribution.{RSAInfo, RSAUtils}
import org.bouncycastle.crypto.params.RSAKeyParameters
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Configuration

@Configuration
class WorkerConfiguration {

  /**
   * Must stay declared above publicKey and privateKey, which read it during construction.
   */
  private val workerKeyPair: RSAInfo = RSAUtils.generateKeyPair()

  @Value("${deploy.task.in-process-worker:true}")
  var inProcessTaskEngine: Boolean = _

  @Value("${deploy.server.hostname:127.0.0.1}")
  var hostname: String = _

  @Value("${deploy.server.port:8180}")
  var port: Int = _

  @Value("${deploy.server.ssl.enabled}")
  var sslEnabled: Boolean = false

  @Value("${xl.worker.name:@null}")
  var workerName: String = _

  def getProtocol: String = "akka"

  def getWorkerName: Option[String] = if (workerName != null) Option(workerName) else None

  val publicKey: Array[Byte] = workerKeyPair.publicKeyEncoded()
  val privateKey: RSAKeyParameters = workerKeyPair.privateKey()

  def getAddress: String = getProtocol + "://task-sys@" + hostname + ":" + port
}
