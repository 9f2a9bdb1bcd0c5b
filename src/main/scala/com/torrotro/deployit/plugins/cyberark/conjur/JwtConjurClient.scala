package com.torrotro.deployit.plugins.cyberark.conjur

import tools.jackson.core.json.JsonFactory
import tools.jackson.core.JsonToken

import java.io.{BufferedReader, InputStreamReader, OutputStreamWriter}
import java.net.{HttpURLConnection, URI, URL, URLEncoder}
import java.nio.charset.StandardCharsets
import java.security.cert.X509Certificate
import javax.net.ssl._

/**
 * Client for Conjur JWT authentication and secret retrieval via REST API.
 * Uses Jackson Streaming API for JSON parsing.
 */
object JwtConjurClient {

  /**
   * Creates an HTTP connection with optional insecure SSL configuration.
   */
  private def createConnection(url: URL, method: String, headers: Map[String, String] = Map.empty, 
                               body: Option[String] = None, skipTLS: Boolean = false): HttpURLConnection = {
    val connection = url.openConnection().asInstanceOf[HttpURLConnection]
    
    // Configure insecure SSL if needed
    if (skipTLS && connection.isInstanceOf[HttpsURLConnection]) {
      configureInsecureSSL(connection.asInstanceOf[HttpsURLConnection])
    }
    
    connection.setRequestMethod(method)
    headers.foreach { case (key, value) =>
      connection.setRequestProperty(key, value)
    }
    
    // Write body if provided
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
   * Configures an HttpsURLConnection to skip SSL/TLS verification (insecure).
   */
  private def configureInsecureSSL(connection: HttpsURLConnection): Unit = {
    val trustAllCerts = Array[TrustManager](new X509TrustManager() {
      def getAcceptedIssuers: Array[X509Certificate] = Array.empty
      def checkClientTrusted(certs: Array[X509Certificate], authType: String): Unit = {}
      def checkServerTrusted(certs: Array[X509Certificate], authType: String): Unit = {}
    })
    
    val sslContext = SSLContext.getInstance("TLS")
    sslContext.init(null, trustAllCerts, new java.security.SecureRandom())
    connection.setSSLSocketFactory(sslContext.getSocketFactory)
    connection.setHostnameVerifier(new HostnameVerifier() {
      override def verify(hostname: String, session: SSLSession): Boolean = true
    })
  }

  /**
   * Fetches an access token from the JWT provider using client credentials.
   *
   * @param tokenUrl     Token endpoint URL
   * @param clientId     OAuth client ID
   * @param clientSecret OAuth client secret
   * @param scope        OAuth scope
   * @param skipTLS      Whether to skip TLS verification
   * @return The access token
   */
  private def fetchAccessToken(tokenUrl: String, clientId: String, clientSecret: String, scope: String, skipTLS: Boolean): String = {
    val url = URI.create(tokenUrl).toURL
    var parts = List(
      "grant_type=client_credentials",
      s"client_id=${URLEncoder.encode(clientId, "UTF-8")}",
      s"client_secret=${URLEncoder.encode(clientSecret, "UTF-8")}"
    )
    if (scope != null && scope.nonEmpty) {
      parts = parts :+ s"scope=${URLEncoder.encode(scope, "UTF-8")}"
    }
    val body = parts.mkString("&")

    val connection = createConnection(
      url,
      "POST",
      Map("Content-Type" -> "application/x-www-form-urlencoded"),
      Some(body),
      skipTLS
    )

    try {
      val responseCode = connection.getResponseCode
      if (responseCode != 200) {
        val error = readErrorResponse(connection)
        throw new RuntimeException(s"Failed to obtain Access token. HTTP $responseCode: $error")
      }

      val responseBody = readResponse(connection)
      parseAccessToken(responseBody)
    } finally {
      connection.disconnect()
    }
  }

  /**
   * Parses the access_token from the OAuth response using Jackson streaming parser.
   * @throws RuntimeException if the access_token field is not found
   */
  private def parseAccessToken(json: String): String = {
    val parser = new JsonFactory().createParser(json)
    try {
      var token: String = null
      while (parser.nextToken() != null && token == null) {
        if (parser.currentToken() == JsonToken.PROPERTY_NAME) {
          parser.currentName() match {
            case "access_token" =>
              parser.nextToken() // move to value
              token = parser.getText
            case _ =>
          }
        }
      }
      if (token == null) {
        throw new RuntimeException("Access token response did not contain 'access_token'.")
      }
      token
    } finally {
      parser.close()
    }
  }

  /**
   * Authenticates with JWT token to retrieve Conjur access token.
   *
   * @param serverAddress Conjur server address
   * @param account       Conjur account
   * @param serviceId     Authentication service ID
   * @param jwtToken      JWT token for authentication
   * @param skipTLS       Whether to skip TLS verification
   * @return Conjur access token
   */
  private def authenticate(serverAddress: String, account: String, serviceId: String, jwtToken: String, skipTLS: Boolean): String = {
    val baseUrl = serverAddress.stripSuffix("/")
    val url = URI.create(s"$baseUrl/authn-jwt/$serviceId/$account/authenticate").toURL
    val body = s"jwt=${URLEncoder.encode(jwtToken, "UTF-8")}"

    val connection = createConnection(
      url,
      "POST",
      Map("Content-Type" -> "application/x-www-form-urlencoded", "Accept-Encoding" -> "base64"),
      Some(body),
      skipTLS
    )

    try {
      val responseCode = connection.getResponseCode
      if (responseCode != 200) {
        val error = readErrorResponse(connection)
        throw new RuntimeException(s"JWT authentication failed. HTTP $responseCode: $error")
      }

      readResponse(connection).replaceAll("[\r\n]", "")
    } finally {
      connection.disconnect()
    }
  }

  /**
   * Authenticates with JWT token to retrieve Conjur access token.
   *
   * @param serverAddress Conjur server address
   * @param account       Conjur account
   * @param serviceId     Authentication service ID
   * @param jwtToken      JWT token for authentication
   * @param skipTLS       Whether to skip TLS verification
   * @return Conjur access token
   */
  def authenticateWithJWT(serverAddress: String, account: String, serviceId: String, jwtToken: String, skipTLS: Boolean): String = {
    authenticate(serverAddress, account, serviceId, jwtToken, skipTLS)
  }

  /**
   * Authenticates with JWT token obtained via client credentials.
   *
   * @param serverAddress Conjur server address
   * @param account       Conjur account
   * @param serviceId     Authentication service ID
   * @param clientId      OAuth client ID
   * @param clientSecret  OAuth client secret
   * @param tokenUrl      Token endpoint URL
   * @param scope         OAuth scope
   * @param skipTLS       Whether to skip TLS verification
   * @return Conjur access token
   */
  def authenticateWithJWT(serverAddress: String, account: String, serviceId: String, 
                           clientId: String, clientSecret: String, tokenUrl: String, scope: String, skipTLS: Boolean): String = {
    val accessToken = fetchAccessToken(tokenUrl, clientId, clientSecret, scope, skipTLS)
    authenticate(serverAddress, account, serviceId, accessToken, skipTLS)
  }

  /**
   * Fetches a secret from Conjur.
   *
   * @param serverAddress Conjur server address
   * @param account       Conjur account
   * @param conjurToken   Conjur access token
   * @param variableId    Variable ID to fetch
   * @param skipTLS       Whether to skip TLS verification
   * @return The secret value
   */
  private def fetchSecret(serverAddress: String, account: String, conjurToken: String, variableId: String, skipTLS: Boolean): String = {
    val baseUrl = serverAddress.stripSuffix("/")
    val encodedVariableId = URLEncoder.encode(variableId, "UTF-8").replace("+", "%20")
    val url = URI.create(s"$baseUrl/secrets/$account/variable/$encodedVariableId").toURL

    val connection = createConnection(
      url,
      "GET",
      Map("Authorization" -> s"""Token token="$conjurToken""""),
      skipTLS = skipTLS
    )

    try {
      val responseCode = connection.getResponseCode
      if (responseCode != 200) {
        val error = readErrorResponse(connection)
        throw new RuntimeException(s"Failed to fetch secret. HTTP $responseCode: $error")
      }

      readResponse(connection)
    } finally {
      connection.disconnect()
    }
  }

  /**
   * Full flow: Authenticate with JWT and fetch a secret.
   *
   * @param serverAddress Conjur server address
   * @param account       Conjur account
   * @param serviceId     Authentication service ID
   * @param jwtToken      Direct JWT token
   * @param variableId    Variable ID to fetch
   * @param skipTLS       Whether to skip TLS verification
   * @return The secret value
   */
  def retrieveSecret(serverAddress: String, account: String, serviceId: String, 
                     jwtToken: String, variableId: String, skipTLS: Boolean): String = {
    val conjurToken = authenticateWithJWT(serverAddress, account, serviceId, jwtToken, skipTLS)
    fetchSecret(serverAddress, account, conjurToken, variableId, skipTLS)
  }

  /**
   * Full flow: Fetch JWT via client credentials, authenticate, and fetch a secret.
   */
  def retrieveSecret(serverAddress: String, account: String, serviceId: String,
                     clientId: String, clientSecret: String, tokenUrl: String,
                     scope: String, variableId: String, skipTLS: Boolean): String = {
    val conjurToken = authenticateWithJWT(serverAddress, account, serviceId, clientId, clientSecret, tokenUrl, scope, skipTLS)
    fetchSecret(serverAddress, account, conjurToken, variableId, skipTLS)
  }

  /**
   * Reads the response body from a successful HTTP connection.
   */
  private def readResponse(connection: HttpURLConnection): String = {
    val reader = new BufferedReader(new InputStreamReader(connection.getInputStream, StandardCharsets.UTF_8))
    try {
      val sb = new StringBuilder
      val buf = new Array[Char](4096)
      var n = reader.read(buf)
      while (n != -1) {
        sb.appendAll(buf, 0, n)
        n = reader.read(buf)
      }
      sb.toString()
    } finally {
      reader.close()
    }
  }

  /**
   * Reads the error response from a failed HTTP connection.
   */
  private def readErrorResponse(connection: HttpURLConnection): String = {
    val errorStream = connection.getErrorStream
    if (errorStream == null) {
      ""
    } else {
      val reader = new BufferedReader(new InputStreamReader(errorStream, StandardCharsets.UTF_8))
      try {
        val sb = new StringBuilder
        var line: String = null
        while ({ line = reader.readLine(); line != null }) {
          sb.append(line)
        }
        sb.toString()
      } finally {
        reader.close()
      }
    }
  }
}
