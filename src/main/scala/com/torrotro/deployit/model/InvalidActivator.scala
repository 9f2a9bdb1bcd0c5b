/*
 * Every field defaults to None, so any subset of path, cond and value can be set.
 */
package com.torrotro.deployit.model

case class InvalidActivator(path: Option[String] = None, cond: Option[String] = None, value: Option[String] = None)
