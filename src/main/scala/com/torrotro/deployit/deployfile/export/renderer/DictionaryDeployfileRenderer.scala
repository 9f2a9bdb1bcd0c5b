/*
 * Renders a dictionary through printDictionaryStructure with its name, a map of rendered entries,
 * and its remaining properties apart from the two entry maps.
 */
package com.torrotro.deployit.deployfile.export.renderer

import com.torrotro.deployit.deployfile.export.printer.StandardPrinter._
import com.torrotro.deployit.plugin.api.udm.Dictionary

import org.springframework.stereotype.Component

@Component
class DictionaryDeployfileRenderer extends BaseTypedCiDeployfileRenderer[Dictionary] {
  import scala.collection.convert.ImplicitConversions._
  val propsAsMap = List("entries", "encryptedEntries")
  /**
   * Plain entries go through string and encrypted entries through asEncrypted. Encrypted entries
   * are added last, so on a duplicate key they replace the plain value.
   */
  override def renderTyped(ci: Dictionary): String = printDictionaryStructure(ci.getName,
    Map() ++
      ci.getEntries.mapValues { value => string(value) } ++
      ci.getEncryptedEntries.mapValues { value => asEncrypted(value) }
  )(renderProperties(allProps(ci).filterNot(pd => propsAsMap.contains(pd.getName)), ci))
}
