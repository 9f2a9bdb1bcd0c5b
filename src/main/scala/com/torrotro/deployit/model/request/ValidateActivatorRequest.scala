/*
 * Immutable request that carries content text together with a single Activator to validate.
 */
package com.torrotro.deployit.model.request

import com.torrotro.deployit.model.Activator

case class ValidateActivatorRequest(
      content: String,
      activator: Activator
)
