package com.torrotro.deployit.plugin.stitch.service.engine.index.scanner

import com.torrotro.deployit.plugin.stitch.service.engine.index.ExecutionLogger
import com.torrotro.deployit.plugin.stitch.service.engine.index.dto.StitchScanResult

import scala.reflect.ClassTag

/** Something a source scanner can read Stitch definitions from (a source, or a branch of one). */
trait Scannable

/** Reads the Stitch definitions of one kind of Scannable (sourceClassTag). */
trait SourceScanner {
  def sourceClassTag: ClassTag[_]
  def scan(source: Scannable, executionLogger: ExecutionLogger): StitchScanResult
}
