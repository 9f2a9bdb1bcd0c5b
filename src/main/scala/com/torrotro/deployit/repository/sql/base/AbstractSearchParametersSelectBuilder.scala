package com.torrotro.deployit.repository.sql.base

/** Wildcard rules of name and id searches: % matches any text, and a backslash escapes %, _ or itself. */
object AbstractSearchParametersSelectBuilder {
  private val unescapedPercent = """(^|[^\\])(\\\\)*%""".r

  def isWildCardBasedSearch(value: String): Boolean = unescapedPercent.findFirstIn(value).isDefined

  /** Refuses a backslash that escapes nothing, which the database would reject or misread. */
  def validateEscapeSearchString(value: String): Unit = {
    var i = 0
    while (i < value.length) {
      if (value.charAt(i) == '\\') {
        if (i + 1 >= value.length || !"%_\\".contains(value.charAt(i + 1)))
          throw new IllegalArgumentException(s"Search string [$value] has a backslash that escapes nothing; use \\\\, \\% or \\_")
        i += 1
      }
      i += 1
    }
  }
}
