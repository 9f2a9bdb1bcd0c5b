/*
 * Checks a step's scope against the required one and throws IllegalArgumentException naming the
 * required scope when they differ.
 */
package com.torrotro.deployit.provision.steps

import com.torrotro.deployit.plugin.api.rules.Scope

trait ScopeValidator {
  def validateScope(scope: Scope, requiredScope: Scope): Unit = {
    if (scope != requiredScope) {
      throw new IllegalArgumentException("Step should have " + requiredScope + " scope")
    }
  }

}
