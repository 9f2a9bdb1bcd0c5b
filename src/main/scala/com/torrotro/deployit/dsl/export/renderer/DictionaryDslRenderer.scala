/*
 * Renders a Dictionary as a DSL dictionary structure built from its name, one merged entry map and
 * its other properties.
 */
package com.torrotro.deployit.dsl.export.renderer

import com.torrotro.deployit.dsl.export.printer.StandardPrinter
import scala.jdk.CollectionConverters._

import org.springframework.stereotype.Component
import com.torrotro.deployit.plugin.api.udm.Dictionary

@Component
class DictionaryDslRenderer extends BaseTypedCiDslRenderer[Dictionary] {
  val propsAsMap = List("entries", "encryptedEntries")

  override def renderTyped(ci: Dictionary) = {
    // Encrypted entries are appended after plain ones, so a key present in both keeps the
    // encrypted value. The descriptors named in propsAsMap are filtered out so those entries are
    // not printed twice.
    StandardPrinter.printDictionaryStructure(ci.getName, (
      Map() ++
      (ci.getEntries.asScala.view mapValues StandardPrinter.string) ++
      (ci.getEncryptedEntries.asScala.view mapValues asEncrypted)))(
      renderProperties(ci, allProps(ci).filterNot(pd => propsAsMap.contains(pd.getName))))
  }
}
