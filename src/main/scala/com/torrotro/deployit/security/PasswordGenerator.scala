package com.torrotro.deployit.security

import java.security.SecureRandom

import org.apache.commons.lang3.RandomStringUtils

object PasswordGenerator {
  /**
   * Length 0 yields an empty string; a negative length throws.
   */
  def generateStrongPassword(length: Int): String = {
    // Triple quotes keep the backslash and double quote literal; space and dollar sign are
    // excluded.
    val characters = """ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789~`!@#%^&*()-_=+[{]}\|;:'",<.>/?"""
    // start and end of 0 select the whole character array; the source must be cryptographically strong
    RandomStringUtils.random(length, 0, 0, false, false, characters.toCharArray, new SecureRandom())
  }
}
