/*
 * Carries content text with a List of Activators, which may be empty, rather than a single one.
 */
package com.torrotro.deployit.model.request

import com.torrotro.deployit.model.Activator

case class ValidateActivatorsRequest(
      content: String,
      activators: List[Activator]
)
