/*
 * Implicit classes add lazy helpers: ids become cumulative paths, type names and classes become
 * Type values, a Type yields its Descriptor, and configuration items test their type against a
 * class.
 */
package com.torrotro.deployit.core

import com.torrotro.deployit.plugin.api.reflect.{Descriptor, DescriptorRegistry, Type}
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem

import scala.reflect.ClassTag

object CiSugar {

  implicit class IdOps(id: String) {
    lazy val pathElements = id.split("/").filter(_.nonEmpty)
    /**
     * Folds with the path built so far, so "/a//b" gives Vector("/a", "/a/b"); empty segments are
     * dropped and each path begins with a slash.
     */
    lazy val allPaths = pathElements.foldLeft(("", Vector.empty[String])) {
      case ((currentPath, acc), element) =>
        val newPath = currentPath + "/" + element
        (newPath, acc :+ newPath)
    }._2
  }

  implicit class CiTypeNameOps(name: String) {
    lazy val ciType = Type.valueOf(name)
  }

  implicit class TypeOps(`type`: Type) {
    lazy val descriptor: Descriptor = DescriptorRegistry.getDescriptor(`type`)
  }

  implicit class ClassOps(clazz: Class[_]) {
    lazy val ciType = Type.valueOf(clazz)
  }

  implicit class ConfigurationItemOps(configurationItem: ConfigurationItem) {
    def instanceOf[T <: ConfigurationItem : ClassTag] =
      configurationItem.getType.instanceOf(implicitly[ClassTag[T]].runtimeClass.ciType)
  }

}
