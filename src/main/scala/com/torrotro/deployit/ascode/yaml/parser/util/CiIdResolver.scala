package com.torrotro.deployit.ascode.yaml.parser.util

import com.torrotro.ascode.yaml.parser.util.ParserUtils.IdResolver

/**
 * Any slash counts as prepended: "x/y" stays, "y" under "p" becomes "p/y".
 */
object CiIdResolver {
  /**
    * Prepends a given id with parent ci id if id isn't already prepended
    * @return combined id
    */
  def resolve: IdResolver = (id: String, parentId: String) => if (id.contains("/")) id else s"$parentId/$id"
}
