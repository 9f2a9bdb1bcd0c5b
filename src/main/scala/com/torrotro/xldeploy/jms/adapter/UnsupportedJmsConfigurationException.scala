/*
 * Message-only exception for an unsupported JMS configuration, marked with SuppressStackTrace set
 * to true.
 */
package com.torrotro.xldeploy.jms.adapter

import com.torrotro.deployit.engine.spi.exception.SuppressStackTrace

@SuppressStackTrace(suppressStackTrace = true)
final case class UnsupportedJmsConfigurationException(message: String) extends Exception(message)
