/*
 * Serves as a Spring expression BeanResolver that maps a bean name to a new
 * AbstractContextResolver subclass instance. After construction, scanAnnotatedClasses collects
 * every subtype carrying the ExpressionUtility annotation. Each resolve call then picks the single
 * class whose annotation value equals the name. It instantiates that class with the deployment and
 * input contexts stored as variables in the evaluation context. The scan must run before resolve;
 * until then the list is empty and every lookup fails with "No bean named".
 */
package com.torrotro.deployit.plugin.stitch.service.engine.processor.handler

import javax.annotation.PostConstruct

import com.torrotro.deployit.plugin.stitch.service.engine.context.{DeploymentContext, InputContext}
import com.torrotro.deployit.plugin.stitch.service.engine.processor.handler.expression.annotation.ExpressionUtility
import com.torrotro.deployit.plugin.stitch.service.engine.processor.handler.expression.resolver.AbstractContextResolver
import nl.javadude.scannit.Scannit
import org.springframework.expression.{BeanResolver, EvaluationContext, EvaluationException}
import org.springframework.stereotype.Component

import scala.collection.mutable.ListBuffer
import scala.jdk.CollectionConverters._

@Component
class ExpressionBeanResolver() extends BeanResolver {
  import ExpressionBeanResolver._

  /**
   * Filled once by the post-construct scan and only read afterwards.
   */
  val annotatedClasses: ListBuffer[Class[_]] = ListBuffer()

  @PostConstruct
  def scanAnnotatedClasses(): Unit = {
    annotatedClasses.addAll(Scannit.getInstance().getSubTypesOf(ParentClass).asScala.toList.filter(_.isAnnotationPresent(Annotation)))
  }

  override def resolve(context: EvaluationContext, beanName: String): AnyRef = {

    val resolverClass = filterAndValidate(annotatedClasses, beanName)

    instantiateResolver(context, resolverClass)

  }

  private def filterAndValidate(annotatedClasses: ListBuffer[Class[_]], resolverName: String): Class[_] = {
    val filteredClasses = annotatedClasses.filter(_.getAnnotation(Annotation).value() == resolverName)
    // Two classes with the same annotation value are rejected rather than one being picked
    // arbitrarily.
    if (filteredClasses.size > 1) throw new EvaluationException(s"Multiple beans with name $resolverName defined")
    else filteredClasses.headOption.getOrElse(throw new EvaluationException(s"No bean named $resolverName available"))
  }

  private def instantiateResolver(evaluationContext: EvaluationContext, resolverClass: Class[_]): AbstractContextResolver = {
    val deploymentContext = evaluationContext.lookupVariable(ExpressionResolver.DeploymentContext).asInstanceOf[DeploymentContext]
    val inputContext = evaluationContext.lookupVariable(ExpressionResolver.InputContext).asInstanceOf[InputContext]
    // Each call builds a fresh instance, so the class needs a public constructor taking exactly
    // (DeploymentContext, InputContext); otherwise getConstructor throws NoSuchMethodException.
    resolverClass.getConstructor(classOf[DeploymentContext], classOf[InputContext]).newInstance(deploymentContext, inputContext)
    .asInstanceOf[AbstractContextResolver]
  }
}

object ExpressionBeanResolver {
  final val Annotation = classOf[ExpressionUtility]
  final val ParentClass = classOf[AbstractContextResolver]
}
