/*
 * Step base holding a description and order that implementing steps assign before either getter is
 * read.
 */
package com.torrotro.deployit.provision.steps

import com.torrotro.deployit.plugin.api.flow.Step

trait BaseStep extends Step {

  protected var description: String = null
  protected var order: java.lang.Integer = null

  def getOrder(): Int = {
    // Unboxes the Integer to Int, so order must be set beforehand.
    order
  }

  def getDescription(): String = description
}
