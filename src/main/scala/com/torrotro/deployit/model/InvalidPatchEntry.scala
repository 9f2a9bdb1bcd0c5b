/*
 * Optional path and op, both defaulting to None, so either may be left unset.
 */
package com.torrotro.deployit.model

case class InvalidPatchEntry(path: Option[String] = None, op: Option[String] = None)
