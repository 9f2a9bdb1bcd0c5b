// Stand-in for com.torrotro.ascode.yaml.parser.util.ParserUtils of the maker's as-code library: the id of a named
// item under its parent's id.
package com.torrotro.ascode.yaml.parser.util

object ParserUtils {
  type IdResolver = (String, String) => String
}
