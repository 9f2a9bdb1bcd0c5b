/*
 * Compares the AES and legacy password encrypters under the same fixed 16-byte test key. AES
 * output starts with "{aes}" and differs on each call, while legacy output for the same input is
 * identical each time. Both decrypt back to the input, `ensureDecrypted` passes plain text through
 * unchanged, and both report the same key fingerprint.
 */
package com.torrotro.deployit.encryption

import javax.crypto.spec.SecretKeySpec

import com.torrotro.deployit.checks.Checks
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class PasswordEncrypterTest {
  private val key = new SecretKeySpec("0123456789abcdef".getBytes("UTF-8"), "AES")

  @Test def aesUsesAFreshIvEachTimeAndLegacyDoesNot(): Unit = {
    val aes = new AESPasswordEncrypter(key)
    val (a1, a2) = (aes.encrypt("secret"), aes.encrypt("secret"))
    assertNotEquals(a1, a2)
    assertTrue(a1.startsWith("{aes}"))
    assertEquals(("secret", "secret", "plain"), (aes.decrypt(a1), aes.ensureDecrypted(a2), aes.ensureDecrypted("plain")))
    val legacy = new LegacyPasswordEncrypter(key)
    assertEquals(legacy.encrypt("secret"), legacy.encrypt("secret"))
    assertEquals("secret", legacy.decrypt(legacy.encrypt("secret")))
    // Legacy ciphertext lacks the "{aes}" prefix, so the AES encrypter does not treat it as
    // encrypted.
    assertFalse(aes.isEncrypted(legacy.encrypt("secret")))
    // Text that already starts with the "{aes}" prefix is refused rather than encrypted again.
    assertThrows(classOf[Checks.IncorrectArgumentException], () => aes.encrypt("{aes}x"))
    assertEquals(new LegacyPasswordEncrypter(key).getKeyFingerprint, aes.getKeyFingerprint)
  }
}
