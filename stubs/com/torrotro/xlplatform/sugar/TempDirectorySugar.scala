// Stand-in for com.torrotro.xlplatform.sugar.TempDirectorySugar of the maker's xl-platform library:
// runs a block with a new temporary directory that is removed afterwards.
package com.torrotro.xlplatform.sugar

import java.nio.file.{Files, Path}
import java.util.Comparator

trait TempDirectorySugar {
  def withTempDirectory[T](block: Path => T): T = {
    val dir = Files.createTempDirectory("xl")
    try block(dir) finally Files.walk(dir).sorted(Comparator.reverseOrder[Path]()).forEach(p => Files.deleteIfExists(p))
  }
}
