/*
 * Checks that a string compiles as a Scala regular expression. Validation returns either the regex
 * or an error message, and the Validator class reports that message to the validation context
 * rather than throwing.
 */
package com.torrotro.deployit.plugin.stitch.model.ci

import com.torrotro.deployit.plugin.api.validation.{ValidationContext, Validator}
import com.torrotro.deployit.plugin.stitch.model.ci.RegexValidator.validateRegex

import scala.util.{Failure, Success, Try}

object RegexValidator {
  def validateRegex(regex: String): Either[String, String] = {
    Try(regex.r) match {
      case Success(_) =>
        Right(regex)
      // Pattern syntax errors are RuntimeExceptions and become Left; any other throwable is
      // rethrown unchanged.
      case Failure(e: RuntimeException) =>
        Left(regexInvalidMessage(regex, e.getMessage))
      case Failure(e) => throw e
    }
  }

  def regexInvalidMessage(regex: String, exMessage: String): String = s"Invalid regex expressions '$regex': $exMessage"
}

class RegexValidator extends Validator[String] {
  override def validate(value: String, context: ValidationContext): Unit = {
    validateRegex(value) match {
      case Right(_) =>
      case Left(errorMsg) =>
        context.error(errorMsg)
    }
  }
}
