package com.torrotro.deployit.plugin.azure.keyvault

import com.azure.core.credential.{AccessToken, TokenCredential}
import com.azure.core.http.netty.NettyAsyncHttpClientBuilder
import com.azure.security.keyvault.secrets.SecretClientBuilder
import io.netty.handler.ssl.SslContextBuilder
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import reactor.core.publisher.Mono
import reactor.netty.http.client.HttpClient
import standin.KeyVaultStandIn

import java.time.OffsetDateTime
import javax.net.ssl.TrustManagerFactory
import scala.jdk.CollectionConverters._

class KeyVaultLookupTest {

  @Test def resolvesPlaceholdersWithTheTokenOfTheCredential(): Unit = {
    val vault = new KeyVaultStandIn("t0ken", Map("db-password" -> "azure-pass", "db-user" -> "scott").asJava)
    try {
      val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
      trust.init(vault.keyStore())
      val http = new NettyAsyncHttpClientBuilder(HttpClient.create().secure(s => s.sslContext(SslContextBuilder.forClient().trustManager(trust).build()))).build()
      val credential: TokenCredential = _ => Mono.just(new AccessToken("t0ken", OffsetDateTime.now.plusHours(1)))
      // The Microsoft login authority the code's client-secret credential asks for a token can't be had here, so the
      // test gives the Key Vault client its credential; everything from the lookup to the HTTP calls is the code's and the SDK's.
      val server = new Server {
        override private[azure] lazy val operations = new AwsKeyvaultOperationsProvider(this, new AzureKeyvaultClient(this) {
          override lazy val secretClient = new SecretClientBuilder().vaultUrl(vault.url).credential(credential).httpClient(http)
            .disableChallengeResourceVerification().buildClient()
        })
      }
      val lookup = new LookupValueProvider
      lookup.azureKeyvaultServer = server
      assertEquals("azure-pass", lookup.lookup("db-password", true))
      val dictionary = new Dictionary
      dictionary.azureKeyvaultManager = server
      dictionary.secretNames = List("db-user", "db-password").asJava
      assertEquals(Map("db-user" -> "scott", "db-password" -> "azure-pass"), dictionary.getEntries().asScala.toMap)
    } finally vault.close()
  }
}
