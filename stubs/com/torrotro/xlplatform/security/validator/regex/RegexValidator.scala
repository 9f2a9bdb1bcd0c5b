// Stand-in for com.torrotro.xlplatform.security.validator.regex.RegexValidator of the maker's
// xl-platform library: a password rule, a pattern and the message shown when it does not match.
package com.torrotro.xlplatform.security.validator.regex

import scala.util.matching.Regex

object RegexValidator {
  class RegexValidation(val regex: Regex, val message: String)
}
