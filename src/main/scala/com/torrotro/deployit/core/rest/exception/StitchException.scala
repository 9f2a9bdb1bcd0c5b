/*
 * Declares exception case classes, each annotated with HTTP status 400 and extending
 * DeployitException with a message.
 */
package com.torrotro.deployit.core.rest.exception

import com.torrotro.deployit.engine.spi.exception.{DeployitException, HttpResponseCodeResult}

@HttpResponseCodeResult(statusCode = 400)
case class MissingRequestArgumentException(message: String) extends DeployitException(message)

/**
 * Both arguments default; None.orNull passes a null cause, so StitchException() carries an empty
 * message and no cause.
 */
@HttpResponseCodeResult(statusCode = 400)
case class StitchException(message: String = "", cause: Throwable = None.orNull) extends DeployitException(cause, message)

@HttpResponseCodeResult(statusCode = 400)
case class NewRulesFileException(message: String) extends DeployitException(message)

@HttpResponseCodeResult(statusCode = 400)
case class CreateOrUpdateTypeException(message: String) extends DeployitException(message)
