package com.torrotro.deployit.repository.sql

package object base {
  /** Primary key of a row of XLD_CIS. */
  type CiPKType = Int
}
