/*
 * Chooses the `SourceScanner` for a source class. Every scanner bean is keyed by the runtime class
 * of its `sourceClassTag`, and lookups by class fail with `UnsupportedSourceTypeException`.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.index

import java.util

import com.torrotro.deployit.plugin.stitch.service.engine.index.scanner.SourceScanner
import com.torrotro.deployit.plugin.stitch.service.engine.util.StrategyRegistry
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
@Autowired
class DynamicSourceScannerRegistry(scanners: util.List[SourceScanner]) extends SourceScannerRegistry {

  private val registry = StrategyRegistry.buildRegistry(scanners, (s: SourceScanner) => s.sourceClassTag.runtimeClass)

  /**
   * An unregistered class throws, carrying its canonical name.
   */
  override def scannerFor(clazz: Class[_]): SourceScanner = {
    registry.getByKey(clazz, {
      unknownClass => throw new UnsupportedSourceTypeException(unknownClass.getCanonicalName)
    })
  }
}
