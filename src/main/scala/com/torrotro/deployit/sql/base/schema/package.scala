package com.torrotro.deployit.sql.base

import com.torrotro.deployit.repository.sql.base

/** Callers that import the CI table's schema from here get the repository's own CIS. */
package object schema {
  val CIS: base.CIS.type = base.CIS
}
