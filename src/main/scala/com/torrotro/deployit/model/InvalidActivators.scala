/*
 * Pairs one InvalidActivator with an integer index; equality covers both fields.
 */
package com.torrotro.deployit.model

case class InvalidActivators(activator: InvalidActivator, index: Int)
