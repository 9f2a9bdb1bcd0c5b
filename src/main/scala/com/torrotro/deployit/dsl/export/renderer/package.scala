/*
 * Holds helpers shared by the renderers: an id's folder, a type's full property list and the
 * encrypted wrapper.
 */
package com.torrotro.deployit.dsl.export

import com.torrotro.deployit.dsl.export.printer.StandardPrinter
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem

import scala.jdk.CollectionConverters._

package object renderer {
  /**
   * "Infrastructure/a/host" yields "Infrastructure/a". An id without a slash makes substring
   * throw.
   */
  private[renderer] def folder(ci: ConfigurationItem): String = {
    ci.getId.substring(0, ci.getId.lastIndexOf("/"))
  }

  private[renderer] def allProps(ci: ConfigurationItem): List[PropertyDescriptor] =
    ci.getType.getDescriptor.getPropertyDescriptors.asScala.toList

  private[renderer] def asEncrypted(value: String) = s"encrypted(${StandardPrinter.string(value)})"
}
