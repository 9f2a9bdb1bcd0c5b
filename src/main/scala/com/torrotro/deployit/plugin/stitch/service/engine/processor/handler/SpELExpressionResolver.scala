/*
 * Evaluates Spring Expression Language templates in parameter structures and single expressions.
 * resolveParameters builds an evaluation context that holds the deployment context as #ctx, the
 * parameter variables as #params and the bean resolver. It then walks the parameters recursively
 * through resolveMap and resolveList, replacing each string with its evaluated value.
 * resolveExpression instead builds a fresh context from the variables it is given. Both send
 * evaluation through evaluateSpellExpression, which turns any failure into a
 * StitchPlanningException.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.processor.handler

import com.torrotro.deployit.plugin.stitch.service.engine.context.DeploymentContext
import com.torrotro.deployit.plugin.stitch.service.engine.Parameters
import grizzled.slf4j.Logging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.expression.spel.standard.SpelExpressionParser
import org.springframework.expression.spel.support.StandardEvaluationContext
import org.springframework.expression.spel.{SpelCompilerMode, SpelEvaluationException, SpelParserConfiguration}
import org.springframework.stereotype.Component
import scala.collection.mutable
import scala.jdk.CollectionConverters._

import scala.util.{Failure, Success, Try}

@Component
@Autowired
class SpELExpressionResolver(beanResolver: ExpressionBeanResolver) extends ExpressionResolver with Logging {
  /**
   * MIXED mode lets SpEL compile an expression after it has run interpreted, and fall back to
   * interpretation if the compiled form fails.
   */
  private val config: SpelParserConfiguration = new SpelParserConfiguration(SpelCompilerMode.MIXED, null)
  private val parser = new SpelExpressionParser(config)

  override def resolveParameters(parameters: Parameters, deploymentContext: DeploymentContext, paramVariables: Parameters): Parameters = {
    implicit val context: StandardEvaluationContext = new StandardEvaluationContext()
    context.setVariable(ExpressionResolver.DeploymentContext, deploymentContext)
    // Passed as a Java map so that SpEL's indexer can look entries up by key.
    context.setVariable("params", paramVariables.asJava)
    context.setBeanResolver(beanResolver)
    resolveMap(parameters, Nil)
  }

  /**
   * Strings are trimmed before parsing, so surrounding whitespace never reaches the template
   * parser.
   */
  private def resolveString(expression: String)(implicit evaluationContext: StandardEvaluationContext): Object = evaluateSpellExpression(expression.trim, new TemplateParserContext(true))

  private def evaluateSpellExpression(expression: String, parserContext: TemplateParserContext)(implicit evaluationContext: StandardEvaluationContext): Object =
    Try(parser.parseExpression(expression, parserContext).getValue(evaluationContext)) match {
      case Success(s) => s
      // Parse errors are not SpelEvaluationException, so they reach the unexpected-error branch
      // below.
      case Failure(e: SpelEvaluationException) =>
        throw StitchPlanningException(e, s"Failed to evaluate parameters for expression [$expression]: ${e.getMessage}")
      case Failure(ex) =>
        throw StitchPlanningException(ex, s"Unexpected error while evaluating parameters for expression [$expression]: ${ex.getMessage}")
    }

  private def resolveMap(unresolved: Parameters, stack: List[String])(implicit evaluationContext: StandardEvaluationContext): Parameters = {
    unresolved.map({
      case (key: String, value: String) => (key, resolveString(value))
      case (key: String, value: mutable.Map[String @unchecked, AnyRef @unchecked]) =>
        (key, resolveMap(value, key :: stack))
      // Java maps are converted to Scala for the walk and back to Java, so the caller gets the
      // same kind of map.
      case (key: String, value: java.util.Map[String @unchecked, Object @unchecked]) =>
        (key, resolveMap(value.asScala, key :: stack).asJava)
      case (key: String, value: List[Any]) => (key, resolveList(value, key :: stack))
      // Other values, such as numbers and Java lists, pass through unchanged.
      case x => x
    })
  }

  private def resolveList(unresolved: List[Any], stack: List[String])(implicit evaluationContext: StandardEvaluationContext): List[Any] = {
    unresolved.map({
      case v: String => resolveString(v)
      // Java maps inside a list match no case here and are returned as they are.
      case v: mutable.Map[String @unchecked, AnyRef @unchecked] =>
        resolveMap(v, stack)
      case v: List[Any] => resolveList(v, stack)
      case x => x
    })
  }

  override def resolveExpression(expression: String, expressionVariables: Map[String, Any], failOnUnresolved: Boolean = true): Any = {
    implicit val context: StandardEvaluationContext = new StandardEvaluationContext()
    context.setBeanResolver(beanResolver)
    for ((name, variable) <- expressionVariables) {
      context.setVariable(name, variable)
    }
    // The strict path parses the expression untrimmed; otherwise it takes the trimmed-string path
    // used for parameters.
    if (failOnUnresolved) evaluateSpellExpression(expression, new TemplateParserContext(false))
    else resolveString(expression)
  }
}
