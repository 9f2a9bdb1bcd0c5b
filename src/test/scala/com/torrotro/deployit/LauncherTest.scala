/*
 * Checks the parsing of server launch options and the encryption of passwords with a freshly
 * generated repository key store.
 */
package com.torrotro.deployit

import java.nio.file.Files

import com.torrotro.deployit.util.{DeployitKeyStore, DeployitKeyStoreException, PasswordEncrypter}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class LauncherTest {

  @Test def parseCommandLineRejectsUnknownOptionAndReadsKnownOnes(): Unit = {
    // An unknown option makes parsing return null rather than throw.
    assertNull(ServerLaunchOptions.parseCommandLine(Array("-no-such-option")))
    val options = ServerLaunchOptions.parseCommandLine(Array("-setup", "-reinitialize", "-repository-keystore-password", "s3cret"))
    assertTrue(options.isDoSetup && options.isReinitialize && !options.isForce)
    assertEquals("s3cret", options.getRepositoryKeystorePassword)
  }

  @Test def passwordsEncryptWithTheStoredKeyAndAreNotEncryptedTwice(): Unit = {
    val dir = Files.createTempDirectory("keystore").toFile
    DeployitKeyStore.generateRandomKeyStore(dir, "pw")
    val encrypter = new PasswordEncrypter(DeployitKeyStore.load(dir, "pw"))
    val encrypted = encrypter.encrypt("admin")
    assertTrue(encrypted.startsWith("{b64}"))
    // The same plain text encrypts to a different string each time, so encrypted values can only
    // be compared by decrypting them.
    assertNotEquals(encrypted, encrypter.encrypt("admin"))
    assertEquals("admin", encrypter.decrypt(encrypted))
    // ensureEncrypted leaves an already encrypted value unchanged, and ensureDecrypted leaves a
    // plain one unchanged.
    assertEquals(encrypted, encrypter.ensureEncrypted(encrypted))
    assertEquals("plain", encrypter.ensureDecrypted("plain"))
    // Plain text that already carries the encrypted prefix is refused.
    assertThrows(classOf[IllegalArgumentException], () => encrypter.encrypt("{b64}x"))
    // The wrong key store password fails the load.
    assertThrows(classOf[DeployitKeyStoreException], () => DeployitKeyStore.load(dir, "wrong"))
  }
}
