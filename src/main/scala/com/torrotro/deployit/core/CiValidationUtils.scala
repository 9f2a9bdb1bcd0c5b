/*
 * Checks names and ids via checkArgument, rejecting forbidden characters; names also forbid
 * slashes, while ids forbid "//".
 */
package com.torrotro.deployit.core

import com.torrotro.deployit.checks.Checks.checkArgument

object CiValidationUtils {
  final val illegalIdCharacters = Set('*', '[', ']', ':', '\\', '|')
  final val illegalNameCharacters = illegalIdCharacters + '/'

  def validateName(name: String) {
    checkArgument(!name.exists(illegalNameCharacters.contains), "'%s' is not a valid name.", name)
  }

  private def noTrailingAndLeadingSpace(id: String): Boolean = {
    // Rejects whitespace just after or before any slash or at either end, so "a/ b", " a" and "a "
    // all fail while "a b" passes.
    !id.matches(".*/[\\s].*|.*[\\s]$|^[\\s].*|.*[\\s]/.*")
  }

  def validateId(id: String) {
    val hasNoInvalidCharacters: Boolean = !id.exists(illegalIdCharacters.contains)
    checkArgument(!id.contains("//") && hasNoInvalidCharacters && noTrailingAndLeadingSpace(id), "'%s' is not a valid path.", id)
  }
}
