/*
 * Sets up process-wide state for tests before the context refreshes. It runs LocalBooter without a
 * global context, installs a fresh ServerConfiguration singleton that reads test-deployit.conf,
 * primes PasswordEncrypter with the default key and registers the BouncyCastle security provider.
 */
package com.torrotro.deployit.initializers

import java.security.Security

import com.torrotro.deployit.ServerConfiguration
import com.torrotro.deployit.booter.local.LocalBooter
import com.torrotro.deployit.util.{DeployitKeys, PasswordEncrypter}
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.springframework.context.{ApplicationContextInitializer, ConfigurableApplicationContext}
import org.springframework.core.io.ClassPathResource

class LocalBooterInitializer extends ApplicationContextInitializer[ConfigurableApplicationContext] {

  override def initialize(applicationContext: ConfigurableApplicationContext) {
    LocalBooter.bootWithoutGlobalContext()

    ServerConfiguration.setInstance(new ServerConfiguration())
    ServerConfiguration.getInstance.setConfigResource(new ClassPathResource("test-deployit.conf"))

    PasswordEncrypter.init(DeployitKeys.DEFAULT_PASSWORD_ENCRYPTION_KEY)

    // The provider is added only when none named BC is registered, so repeated initializations
    // keep a single copy.
    if (Option(Security.getProvider("BC")).isEmpty) {
      Security.addProvider(new BouncyCastleProvider)
    }
  }
}
