/*
 * Registers Git with the scanner lookup through two Spring components, one for a whole Git source
 * and one for a single branch. Both delegate to GitSourceScannerService with the run's logger.
 * sourceClassTag declares which Scannable class each component handles.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.index.scanner

import com.torrotro.deployit.plugin.stitch.model.ci.GitSource
import com.torrotro.deployit.plugin.stitch.service.engine.index.{ExecutionLogger, GitSourceBranch, GitSourceScannerService}
import com.torrotro.deployit.plugin.stitch.service.engine.index.dto.StitchScanResult
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

import scala.reflect.{ClassTag, classTag}

/** Scans a Git source on its main branch, through the Git source scanner service. */
@Component
class GitSourceScanner @Autowired()(gitScanner: GitSourceScannerService) extends SourceScanner {
  override def sourceClassTag: ClassTag[_] = classTag[GitSource]
  /**
   * The cast requires the caller to pass only a GitSource, matching sourceClassTag. Any other
   * Scannable fails with a ClassCastException.
   */
  override def scan(source: Scannable, executionLogger: ExecutionLogger): StitchScanResult = gitScanner.scan(source.asInstanceOf[GitSource])(executionLogger)
}

/** Scans one branch of a Git source. */
@Component
class GitSourceBranchScanner @Autowired()(gitScanner: GitSourceScannerService) extends SourceScanner {
  override def sourceClassTag: ClassTag[_] = classTag[GitSourceBranch]
  /**
   * Same precondition as the source scanner, here for GitSourceBranch.
   */
  override def scan(source: Scannable, executionLogger: ExecutionLogger): StitchScanResult = gitScanner.scan(source.asInstanceOf[GitSourceBranch])(executionLogger)
}
