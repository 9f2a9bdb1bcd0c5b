package com.torrotro.deployit

/** The CI key the global permissions are stored under; no CI row has it. */
package object security {
  val GLOBAL_ID: Integer = Integer.valueOf(0)
}
