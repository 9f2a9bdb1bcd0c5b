/*
 * Helpers shared by the renderers: reading all property descriptors of a CI, deriving its folder,
 * and an encrypted-value placeholder.
 */
package com.torrotro.deployit.deployfile.export

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem

import scala.collection.convert.ImplicitConversions._

package object renderer {

  /**
   * Example: id "a/b/c" gives "a/b"; an id without "/" makes substring throw.
   */
  private[renderer] def folder(ci: ConfigurationItem): String = ci.getId.substring(0, ci.getId.lastIndexOf("/"))

  private[renderer] def allProps(ci: ConfigurationItem) = ci.getType.getDescriptor.getPropertyDescriptors.toList

  private[renderer] def asEncrypted(value: String) = "'' //Encrypted value removed for export"

}
