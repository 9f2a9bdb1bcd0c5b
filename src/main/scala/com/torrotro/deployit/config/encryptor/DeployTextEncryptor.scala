/*
 * Wraps the injected Spring `TextEncryptor` so every ciphertext starts with `{cipher}`. Callers
 * can then recognise already-encrypted values and encrypt each value once.
 */
package com.torrotro.deployit.config.encryptor

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.security.crypto.encrypt.TextEncryptor
import org.springframework.stereotype.Component

@Component
class DeployTextEncryptor {
  private val PREFIX: String = "{cipher}"

  @Autowired
  var defaultTextEncryptor: TextEncryptor = _

  def encrypt(text: String): String = PREFIX + defaultTextEncryptor.encrypt(text)

  def ensureEncrypt(text: String) : String = {
    if (isEncrypted(text)) text else encrypt(text)
  }

  def isEncrypted(text: String): Boolean = {
    // A null text counts as not encrypted.
    Option(text).exists(_ startsWith PREFIX)
  }

}
