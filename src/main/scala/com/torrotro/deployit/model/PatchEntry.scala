/*
 * Plain immutable record that holds a path, an operation name and a value, all as strings.
 */
package com.torrotro.deployit.model

case class PatchEntry(
      path: String,
      op: String,
      value: String
)
