/*
 * Validates activators and patch entries against a parsed document by chaining checks as Either
 * steps, so the first failing step stops the chain and its error becomes the result. An activator
 * goes through three steps in order: condition name lookup, path resolution, then the condition
 * check on the resolved value. A patch entry has its operation name checked, then its path. All
 * parsing, path lookup and condition logic comes from the PatchFormatSupport passed in implicitly.
 * Batch activator validation parses the content once and tags each failure with its list index.
 */
package com.torrotro.deployit.plugin.service

import com.flipkart.zjsonpatch.JsonPointerEvaluationException
import com.torrotro.deployit.model.{Activator, InvalidActivator, InvalidActivators, InvalidPatchEntry, PatchEntry}
import com.torrotro.json_patch.JsonActivators
import org.springframework.stereotype.Service

import scala.util.Try
import DefaultValidationService.{ActivatorValidationInput, PatchEntryValidationInput}

@Service
class DefaultValidationService extends ValidationService {

  /**
   * A step returns Right to pass the same input on to the next step, or Left to stop the chain
   * with an error.
   */
  type ActivatorValidator = ActivatorValidationInput => Either[InvalidActivator, ActivatorValidationInput]
  type PatchEntryValidator = PatchEntryValidationInput => Either[InvalidPatchEntry, PatchEntryValidationInput]

  /**
   * Only these operation names pass validatePatchEntryOperation; any other string is rejected with
   * this set listed in the message.
   */
  private val allowedOperations = Set("add", "remove", "replace")

  // Fails with the built error when the path cannot be resolved in the node
  private def validatePath[T, X](patchFormatSupport: PatchFormatSupport,
                                 getPath: T => String,
                                 getNode: T => Any,
                                 buildError: String => X)(input: T): Either[X, T] = {
    val node = getNode(input)
    val path = getPath(input)
    // The looked-up value is thrown away; only whether retrieveByPath throws matters. Only the two
    // exception types below become Left; any other exception is rethrown by get.
    Try {
      patchFormatSupport.retrieveByPath(path, node)
      Right(input)
    }.recover {
      case e: IllegalArgumentException => Left(buildError(e.getMessage))
      case e: JsonPointerEvaluationException => Left(buildError(e.getMessage))
    }.get
  }

  /**
   * Must run before validateActivatorValue, which reads the condition with a map apply that would
   * throw on an unknown key.
   */
  private def validateActivatorCondition (patchFormatSupport: PatchFormatSupport): ActivatorValidator = (input: ActivatorValidationInput) => {
    val cond = input.activator.cond

    if (!patchFormatSupport.activatorConditions.contains(cond)) {
      val availableConds = patchFormatSupport.activatorConditions.keys.mkString("[", ", ", "]")
      Left(InvalidActivator(None, Some(s"""Invalid condition "$cond" specified. Please use one of: $availableConds"""), None))
    } else {
      Right(input)
    }
  }

  private def validatePatchEntryOperation: PatchEntryValidator = (input: PatchEntryValidationInput) => {
    val op = input.patchEntry.op

    if (!allowedOperations.contains(op)) {
      val availableOps = allowedOperations.mkString("[", ", ", "]")
      Left(InvalidPatchEntry(None, Some(s"""Invalid operation "$op" specified. Please use one of: $availableOps""")))
    } else {
      Right(input)
    }
  }

  /**
   * Relies on the earlier steps having passed: cond is a known key and path resolves. The
   * activator's value string is parsed with the same parser as the document, so both sides of the
   * check are nodes of the same format. A pathOnly condition succeeds once the path resolves,
   * without running check.
   */
  private def validateActivatorValue (implicit patchFormatSupport: PatchFormatSupport): ActivatorValidator = (input: ActivatorValidationInput) => {
    val ActivatorValidationInput(Activator(path, cond, value), node) = input
    val pathValue = patchFormatSupport.retrieveByPath(path, node)
    val activatorValue = patchFormatSupport.parseStringValue(value)
    val condition = patchFormatSupport.activatorConditions(cond)
    val conditionInput = JsonActivators.ActivatorConditionInput(path, activatorValue, pathValue)

    if (condition.pathOnly || condition.check(conditionInput)) {
      Right(input)
    } else {
      Left(InvalidActivator(None, None, Some(condition.formatExplanation(conditionInput))))
    }
  }

  /**
   * The steps run in the order cond, path, value, and at most one error is returned, from the
   * first failing step; None means the activator is valid.
   */
  private def validateActivator(content: Any, activator: Activator)
                               (implicit patchFormatSupport: PatchFormatSupport): Option[InvalidActivator] = {
    validateActivatorCondition(patchFormatSupport)(ActivatorValidationInput(activator, content))
      .flatMap(validatePath(patchFormatSupport, _.activator.path, _.node, (error: String) => InvalidActivator(Some(error), None, None)))
      .flatMap(validateActivatorValue(patchFormatSupport))
      .left.toOption
  }

  override def validateActivator(content: String, activator: Activator)
                                (implicit patchFormatSupport: PatchFormatSupport): Option[InvalidActivator] = {
    // Parses the content on every call, so validateActivators avoids this overload and parses only
    // once for the whole list.
    validateActivator(patchFormatSupport.parseStringValue(content), activator)
  }

  override def validateActivators(content: String, activators: List[Activator])
                                 (implicit patchFormatSupport: PatchFormatSupport): List[InvalidActivators] = {
    val node = patchFormatSupport.parseStringValue(content)

    // The index starts at 0 and advances for every activator, valid or not. Failures are appended,
    // so the result keeps input order: for [a, b, c] where only b fails, the result is
    // List(InvalidActivators(errorOfB, 1)). An empty list gives Nil.
    def findFailed(index: Int, current: List[Activator], invalid: List[InvalidActivators]): List[InvalidActivators] = {
      current match {
        case activator :: tail => validateActivator(node, activator) match {
          case Some(validated) => findFailed(index + 1, tail, invalid :+ InvalidActivators(validated, index) )
          case None => findFailed(index + 1, tail, invalid)
        }
        case Nil => invalid
      }
    }

    findFailed(0, activators, Nil)
  }

  /**
   * The operation is checked before the path, so an entry with an unknown op is reported without
   * its path being resolved.
   */
  override def validatePatchEntry(content: String, patchEntry: PatchEntry)(implicit patchFormatSupport: PatchFormatSupport): Option[InvalidPatchEntry] = {
    val node = patchFormatSupport.parseStringValue(content)
    validatePatchEntryOperation(PatchEntryValidationInput(patchEntry, node))
        .flatMap(validatePath(patchFormatSupport, _.patchEntry.path, _.node, (error: String) => InvalidPatchEntry(Some(error), None)))
      .left.toOption
    }
}

object DefaultValidationService {
  /**
   * Pairs each item with the parsed document so every step in a chain works on the same node.
   */
  case class ActivatorValidationInput(activator: Activator, node: Any)
  case class PatchEntryValidationInput(patchEntry: PatchEntry, node: Any)
}
