/*
 * Binds a renderer to one configuration item class T. The class is resolved once from the TypeTag
 * and reported as the DSL type, and render casts to T before delegating to renderTyped.
 */
package com.torrotro.deployit.dsl.export.renderer


import com.torrotro.deployit.dsl.export._

import scala.reflect.runtime.universe._
import scala.reflect.runtime.{universe => ru}
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.plugin.api.reflect.Type

abstract class BaseTypedCiDslRenderer[T <: ConfigurationItem](implicit clazzTag: TypeTag[T]) extends DslRenderer with BaseCiDslRenderer {
  
  
  /**
   * The runtime mirror for this class's loader turns the TypeTag's class symbol into a Java Class.
   */
  private val clazz : Class[_] = {
    val mirror = ru.runtimeMirror(getClass.getClassLoader)
    mirror.runtimeClass(clazzTag.tpe.typeSymbol.asClass)
  }
  
  override def getType(): Type = Type.valueOf(clazz.asInstanceOf[Class[_ <: ConfigurationItem]])
  
  /**
   * The cast to T is unchecked because of erasure, so a mismatched item fails only when
   * renderTyped uses it.
   */
  override final def render(ci: ConfigurationItem): String = renderTyped(ci.asInstanceOf[T])

  def renderTyped(ci: T): String
}
