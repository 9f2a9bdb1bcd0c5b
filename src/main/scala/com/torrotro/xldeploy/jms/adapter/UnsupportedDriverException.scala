/*
 * Message-only exception for an unsupported driver, marked with SuppressStackTrace set to true.
 */
package com.torrotro.xldeploy.jms.adapter

import com.torrotro.deployit.engine.spi.exception.SuppressStackTrace

@SuppressStackTrace(suppressStackTrace = true)
final case class UnsupportedDriverException(message: String) extends Exception(message)
