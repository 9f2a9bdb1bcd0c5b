/*
 * Base for renderers bound to one CI subtype T. The implicit TypeTag is resolved once to a runtime
 * class, which getType reports, and render casts each incoming item to T before delegating to
 * renderTyped.
 */
package com.torrotro.deployit.deployfile.export.renderer

import com.torrotro.deployit.deployfile.export.DeployfileRenderer
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem

import scala.reflect.runtime.universe._

abstract class BaseTypedCiDeployfileRenderer[T <: ConfigurationItem](implicit clazzTag: TypeTag[T])
  extends DeployfileRenderer with BaseCiDeployfileRenderer {

  private val clazz: Class[_] = runtimeMirror(getClass.getClassLoader).runtimeClass(clazzTag.tpe.typeSymbol.asClass)

  override def getType(): Type = Type.valueOf(clazz)

  override final def render(ci: ConfigurationItem): String = renderTyped(ci.asInstanceOf[T])

  def renderTyped(ci: T): String
}
