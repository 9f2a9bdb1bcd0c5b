package com.torrotro.deployit.plugins.cyberark.conjur

import java.io.{BufferedReader, InputStreamReader, OutputStreamWriter}
import java.net.{HttpURLConnection, URI, URLEncoder}
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import javax.net.ssl._

import com.torrotro.xlplatform.artifact.resolution.ArtifactResolverRegistry

/**
 * Client for interacting with CyberArk Conjur using client certificate authentication.
 * This client uses mutual TLS (mTLS) where both client and server authenticate each other.
 */
object CertificateConjurClient {

  /**
   * Creates an SSL context with client keystore for mTLS.
   *
   * Supports multiple keystore formats:
   * - .p12, .pfx → PKCS12 format
   * - .jks → JKS format
   *
   * @param skipTLS Whether to skip TLS certificate validation
   * @param clientKeystore Client keystore configuration
   * @return Configured SSL context
   */
  private[conjur] def createSSLContext(
    skipTLS: Boolean,
    clientKeystore: ClientKeystore
  ): SSLContext = {
    val keyManagers = if (clientKeystore != null) {
      val ks = clientKeystore
      val password = Option(ks.keystorePassword).getOrElse("").toCharArray

      // Detect keystore format from file extension
      val format = detectKeystoreFormat(ks.getFileUri)

      val keyStore = KeyStore.getInstance(format)
      val resolved = ArtifactResolverRegistry.resolve(ks)
      val stream = resolved.openStream()
      try {
        keyStore.load(stream, password)
      } finally {
        stream.close()
        resolved.close()
      }

      val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
      kmf.init(keyStore, password)

      val baseKM = kmf.getKeyManagers.head.asInstanceOf[X509KeyManager]

      val km: X509KeyManager = Option(ks.alias).filter(_.nonEmpty) match {
        case Some(alias) =>
          new X509KeyManager {
            override def chooseClientAlias(k: Array[String], p: Array[java.security.Principal], s: java.net.Socket): String = alias
            override def getClientAliases(k: String, p: Array[java.security.Principal]): Array[String] = baseKM.getClientAliases(k, p)
            override def getServerAliases(k: String, p: Array[java.security.Principal]): Array[String] = baseKM.getServerAliases(k, p)
            override def chooseServerAlias(k: String, p: Array[java.security.Principal], s: java.net.Socket): String = baseKM.chooseServerAlias(k, p, s)
            override def getCertificateChain(a: String): Array[java.security.cert.X509Certificate] = baseKM.getCertificateChain(a)
            override def getPrivateKey(a: String): java.security.PrivateKey = baseKM.getPrivateKey(a)
          }
        case None => baseKM
      }
      Array[KeyManager](km)
    } else {
      null
    }

    val trustManagers = if (skipTLS) {
      Array[TrustManager](new X509TrustManager() {
        override def checkClientTrusted(chain: Array[java.security.cert.X509Certificate], authType: String): Unit = {}
        override def checkServerTrusted(chain: Array[java.security.cert.X509Certificate], authType: String): Unit = {}
        override def getAcceptedIssuers(): Array[java.security.cert.X509Certificate] = Array.empty
      })
    } else {
      null
    }

    val sslContext = SSLContext.getInstance("TLS")
    sslContext.init(keyManagers, trustManagers, null)
    sslContext
  }

  /**
   * Detects keystore format from file extension.
   *
   * @param path Path to keystore file
   * @return Keystore format string ("PKCS12" or "JKS")
   * @throws IllegalArgumentException if file extension is not supported or path is null
   */
  private def detectKeystoreFormat(path: String): String = {
    if (path == null) {
      throw new IllegalArgumentException("Keystore file path cannot be null")
    }

    val lowerPath = path.toLowerCase
    if (lowerPath.endsWith(".p12") || lowerPath.endsWith(".pfx")) {
      "PKCS12"
    } else if (lowerPath.endsWith(".jks")) {
      "JKS"
    } else {
      throw new IllegalArgumentException(
        s"Unsupported keystore format. Expected .p12, .pfx, or .jks but got: $path"
      )
    }
  }

  /**
   * Creates an HTTP connection with SSL configuration.
   */
  private def createConnection(
    url: java.net.URL,
    method: String,
    sslContext: SSLContext,
    skipTLS: Boolean,
    headers: Map[String, String] = Map.empty,
    body: Option[String] = None
  ): HttpURLConnection = {
    val connection = url.openConnection() match {
      case httpsConn: HttpsURLConnection =>
        httpsConn.setSSLSocketFactory(sslContext.getSocketFactory)
        if (skipTLS) {
          httpsConn.setHostnameVerifier(new HostnameVerifier() {
            override def verify(hostname: String, session: SSLSession): Boolean = true
          })
        }
        httpsConn
      case httpConn: HttpURLConnection =>
        httpConn
    }

    connection.setRequestMethod(method)
    headers.foreach { case (key, value) =>
      connection.setRequestProperty(key, value)
    }

    body.foreach { content =>
      connection.setDoOutput(true)
      val writer = new OutputStreamWriter(connection.getOutputStream, StandardCharsets.UTF_8)
      try {
        writer.write(content)
        writer.flush()
      } finally {
        writer.close()
      }
    }

    connection
  }

  /**
   * Authenticates with Conjur using client certificate.
   * Returns a base64-encoded authentication token.
   *
   * @param serverAddress Conjur server URL
   * @param account Conjur account name (organization account)
   * @param certServiceId Authenticator ID (certificate service: authn-cert-xyz)
   * @param certHostId Certificate host ID (CN value: data/applications/generic/my-host)
   * @param skipTLS Whether to skip TLS verification
   * @param clientKeystore Client certificate keystore (contains client cert and private key)
   * @return Base64-encoded authentication token
   */
  def authenticate(
    serverAddress: String,
    account: String,
    certServiceId: String,
    certHostId: String,
    skipTLS: Boolean,
    clientKeystore: ClientKeystore
  ): String = {
    val sslContext = createSSLContext(skipTLS, clientKeystore)
    authenticateWithContext(serverAddress, account, certServiceId, certHostId, skipTLS, sslContext)
  }

  /**
   * Internal method to authenticate using an SSLContext.
   * This prevents resolving the artifact twice.
   */
  private def authenticateWithContext(
    serverAddress: String,
    account: String,
    certServiceId: String,
    certHostId: String,
    skipTLS: Boolean,
    sslContext: SSLContext
  ): String = {
    val encodedHost = URLEncoder.encode(certHostId, "UTF-8")
    val baseUrl = serverAddress.stripSuffix("/")
    val url = URI.create(s"$baseUrl/authn-cert/$certServiceId/$account/$encodedHost/authenticate").toURL
    val connection = createConnection(
      url, "POST", sslContext, skipTLS,
      Map("Content-Type" -> "text/plain", "Accept-Encoding" -> "base64")
    )

    try {
      val responseCode = connection.getResponseCode
      if (responseCode != 200) {
        val errorBody = readErrorResponse(connection)
        throw new RuntimeException(s"Client certificate authentication failed. HTTP $responseCode: $errorBody")
      }

      readResponse(connection).replaceAll("[\r\n]", "")
    } finally {
      connection.disconnect()
    }
  }

  /**
   * Retrieves a secret from Conjur using client certificate authentication.
   *
   * @param serverAddress Conjur server URL
   * @param account Conjur account name (organization account)
   * @param certServiceId Authenticator ID (certificate service: authn-cert-xyz)
   * @param certHostId Certificate host ID (CN value: data/applications/generic/my-host)
   * @param skipTLS Whether to skip TLS verification
   * @param clientKeystore Client certificate keystore (contains client cert and private key)
   * @param variableId Variable identifier (path to secret in Conjur)
   * @return The secret value
   */
  def retrieveSecret(
    serverAddress: String,
    account: String,
    certServiceId: String,
    certHostId: String,
    skipTLS: Boolean,
    clientKeystore: ClientKeystore,
    variableId: String
  ): String = {
    // Create SSL context once
    val sslContext = createSSLContext(skipTLS, clientKeystore)

    // Authenticate using the same SSL context
    val base64Token = authenticateWithContext(
      serverAddress, account, certServiceId, certHostId, skipTLS, sslContext
    )

    // Retrieve secret using the same SSL context
    retrieveSecretWithContext(serverAddress, account, skipTLS, sslContext, base64Token, variableId)
  }

  /**
   * Internal method to retrieve secret using an existing SSL context and token.
   */
  private def retrieveSecretWithContext(
    serverAddress: String,
    account: String,
    skipTLS: Boolean,
    sslContext: SSLContext,
    base64Token: String,
    variableId: String
  ): String = {
    val encodedVariableId = URLEncoder.encode(variableId, "UTF-8").replace("+", "%20")
    val baseUrl = serverAddress.stripSuffix("/")
    val url = URI.create(s"$baseUrl/secrets/$account/variable/$encodedVariableId").toURL
    val connection = createConnection(
      url, "GET", sslContext, skipTLS,
      Map("Authorization" -> s"""Token token="$base64Token"""")
    )

    try {
      val responseCode = connection.getResponseCode
      if (responseCode != 200) {
        val errorBody = readErrorResponse(connection)
        throw new RuntimeException(s"Failed to fetch secret '$variableId'. HTTP $responseCode: $errorBody")
      }

      readResponse(connection)
    } finally {
      connection.disconnect()
    }
  }

  /**
   * Reads the response body from a connection.
   */
  private def readResponse(connection: HttpURLConnection): String = {
    val reader = new BufferedReader(new InputStreamReader(connection.getInputStream, StandardCharsets.UTF_8))
    try {
      val response = new StringBuilder
      val buffer = new Array[Char](4096)
      var count: Int = 0
      while ({count = reader.read(buffer); count != -1}) {
        response.append(new String(buffer, 0, count))
      }
      response.toString
    } finally {
      reader.close()
    }
  }

  /**
   * Reads error response from a connection.
   */
  private def readErrorResponse(connection: HttpURLConnection): String = {
    val errorStream = connection.getErrorStream
    if (errorStream == null) return ""

    val reader = new BufferedReader(new InputStreamReader(errorStream, StandardCharsets.UTF_8))
    try {
      val response = new StringBuilder
      var line: String = null
      while ({line = reader.readLine(); line != null}) {
        response.append(line)
      }
      response.toString
    } finally {
      reader.close()
    }
  }
}
