/*
 * Prefixes a key with a policy path, adding a slash only when the path lacks one.
 */
package com.torrotro.deployit.plugins.cyberark.conjur

object ConjurVariableIdUtils {

  def prefixVariableId(policyPath: String, key: String): String = {
    Option(policyPath).map { path =>
      // For example, "app" or "app/" with "db" both give "app/db", and a null path gives plain
      // "db".
      if (path.takeRight(1).equals("/")) path else path.concat("/")
    }.getOrElse("") ++ key
  }
}
