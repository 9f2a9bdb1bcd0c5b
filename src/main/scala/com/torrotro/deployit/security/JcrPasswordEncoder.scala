package com.torrotro.deployit.security

import org.apache.jackrabbit.core.security.user.PasswordUtility
import org.springframework.security.crypto.password.PasswordEncoder

/**
 * Also checks the passwords of users migrated from a JCR repository, whose stored hash is Jackrabbit's
 * ("{algorithm}salt-iterations-hash"); new passwords are encoded by `encoder`.
 */
class JcrPasswordEncoder(encoder: PasswordEncoder) extends PasswordEncoder {
  override def encode(password: CharSequence): String = encoder.encode(password)

  override def matches(password: CharSequence, stored: String): Boolean =
    if (stored != null && stored.matches("\\{[^}]+}[0-9a-f]*-\\d+-[0-9a-f]+")) PasswordUtility.isSame(stored, password.toString)
    else encoder.matches(password, stored)
}
