package com.torrotro.deployit.plugin.stitch.service.engine.util

import java.io.File
import java.nio.file.{Files, Path, StandardCopyOption}
import java.util

import scala.jdk.CollectionConverters._
import scala.util.matching.Regex

object FileExtensions {
  /** Captures the extension (without the dot) of a file name. */
  val FileExtensionRegex: Regex = """^.*\.([^./\\]+)$""".r
}

object FileUtil {
  /** A temporary copy of the file at path (an empty temporary file when there is none), deleted on exit. */
  def getTempFile(path: String): File = {
    val temp = Files.createTempFile("stitch", ".tmp")
    temp.toFile.deleteOnExit()
    Option(path).map(p => new File(p)).filter(_.isFile).foreach(f => Files.copy(f.toPath, temp, StandardCopyOption.REPLACE_EXISTING))
    temp.toFile
  }
  def getRelativePath(path: Path, root: Path): Path = root.relativize(path)
  def getRelativePathAsString(path: Path, root: Path): String = getRelativePath(path, root).toString.replace('\\', '/')
  def getAbsolutePathAsString(path: String): String = new File(path).getAbsolutePath
}

object ResourceManagement {
  /** Opens a resource, builds a lazy stream from it and closes the resource once the stream has been read to its end. */
  def autoCloseAfterStream[R, A](open: => R)(close: R => Unit)(use: R => LazyList[A]): (R, LazyList[A]) = {
    val resource = open
    val stream = try use(resource) catch { case e: Throwable => close(resource); throw e }
    (resource, stream #::: { close(resource); LazyList.empty[A] })
  }
}

/** Items looked up by a key that each item gives. */
class StrategyRegistry[K, V](items: Map[K, V]) {
  def getByKey(key: K, onMissing: K => V): V = items.getOrElse(key, onMissing(key))
}
object StrategyRegistry {
  def buildRegistry[K, V](items: util.List[V])(key: V => K): StrategyRegistry[K, V] = new StrategyRegistry(items.asScala.map(i => key(i) -> i).toMap)
  def buildRegistry[K, V](items: util.List[V], key: V => K)(implicit d: DummyImplicit): StrategyRegistry[K, V] =
    new StrategyRegistry(items.asScala.map(i => key(i) -> i).toMap)
}
