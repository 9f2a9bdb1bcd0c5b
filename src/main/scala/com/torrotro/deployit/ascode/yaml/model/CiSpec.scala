/*
 * Holds one definition's CIs and references, indexing the CIs by id.
 */
package com.torrotro.deployit.ascode.yaml.model

import com.torrotro.ascode.yaml.model.{CiSpecSupport, Spec}
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.xltype.serialization.CiReference

case class CiSpec(cis: List[ConfigurationItem], references: List[CiReference]) extends Spec with CiSpecSupport {
  /**
   * With duplicate ids, toMap keeps the last CI.
   */
  override val ciMap = cis.map(ci => ci.getId -> ci).toMap
}
