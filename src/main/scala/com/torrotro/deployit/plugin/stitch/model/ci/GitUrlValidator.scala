/*
 * Checks a string against one anchored Git URL pattern, and reports an invalid-URL error to the
 * validation context when the string does not match.
 */
package com.torrotro.deployit.plugin.stitch.model.ci

import com.torrotro.deployit.plugin.api.validation.{ValidationContext, Validator}

import scala.util.matching.Regex

class GitUrlValidator extends Validator[String] {
  override def validate(value: String, context: ValidationContext) {
    // validateUrl returns None when nothing matches, and only then does getOrElse evaluate
    // context.error; a successful match is discarded.
    GitUrlValidator.validateUrl(value).getOrElse(context.error(GitUrlValidator.urlInvalidMessage(value)))
  }
}

object GitUrlValidator {
	def urlInvalidMessage(url: String) = s"Git URL [$url] is invalid."

  def validateUrl(value: String) = {
    // Accepts git, ssh and http(s) URLs as well as scp-like user@host:path forms
    val gitUrlPattern: Regex = "^((git|ssh|http(s)?)|([\\w\\._\\-]+@[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]))(:(//)?)([\\w\\.@\\:/\\-~]+)(\\.git)?(/)?$".r
    gitUrlPattern findFirstIn value
	}
}
