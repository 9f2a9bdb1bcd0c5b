/*
 * String and list helpers: nil checks, duplicate detection, and decryption of values the implicit
 * PasswordEncrypter recognizes.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.util

import com.torrotro.deployit.util.PasswordEncrypter

object StringUtil {
  // Elements that occur at least twice
  def findDuplicateElements[T](elements: List[T]): scala.collection.immutable.Iterable[T] = {
    // The pattern List(_, _, _*) matches groups of two or more, so [a, b, a] yields a.
    elements.groupBy(identity).collect { case (x, List(_, _, _*)) => x }
  }

  def isNil(string: String): Boolean = {
    !isNotNil(string)
  }

  def isNotNil(string: String): Boolean = {
    // Null and empty strings both count as nil; whitespace-only strings do not.
    Option(string).exists(_.nonEmpty)
  }

  def getDecryptedString(string: String)(implicit passwordEncrypter: PasswordEncrypter): String = {
    if(passwordEncrypter.isEncodedAndDecryptable(string)) passwordEncrypter.decrypt(string) else string
  }
}
