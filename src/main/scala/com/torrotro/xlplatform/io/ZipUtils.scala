/*
 * Reads zip streams entry by entry and writes new zip files. processEntries drives the entry loop,
 * collect extracts the entries whose names the partial function accepts and returns its results,
 * and extract accepts every entry. create zips named streams, and archive zips files under names
 * relative to stripPrefix or their absolute paths.
 */
package com.torrotro.xlplatform.io

import java.io.{File, FileInputStream, FileOutputStream, IOException, InputStream}
import java.util.zip.{ZipEntry, ZipInputStream, ZipOutputStream}

import com.torrotro.xlplatform.utils.ResourceManagement.using
import grizzled.slf4j.Logging
import org.apache.commons.io.IOUtils

import scala.util.Try

object ZipUtils extends Logging {

  /**
   * force is needed because using closes the stream when the block ends, so a lazy stream would
   * read a closed stream.
   */
  def processEntries[B](zipFile: InputStream)(doStuff: ZipInputStream => ZipEntry => B): Seq[B] = {
    using(new ZipInputStream(zipFile)) { zipInputStream =>
      val doThing = doStuff(zipInputStream)
      Stream
        .continually(zipInputStream.getNextEntry)
        .takeWhile(_ != null)
        .map(doThing)
        .force
    }
  }

  def extract(zipFile: InputStream, dest: File): Unit = {
    collect(zipFile, dest) {
      case _ => true
    }
  }

  def collect[A](zipFile: InputStream, dest: File)(body: PartialFunction[String, A]): Seq[A] = {
    dest.mkdirs()
    processEntries(zipFile) { zis =>
      { entry =>
        logger.trace(s"unzip entry: ${entry.getName}")
        val fileName = entry.getName
        // Names the partial function does not match give None and are not written; flatten drops
        // them.
        body.lift(fileName).map { result =>
          val newFile = new File(dest, fileName)
          // Refuse entries that would be written outside the destination directory
          val destPath = dest.getCanonicalPath
          val newPath = newFile.getCanonicalPath
          // With dest /tmp/out, the entry "../x" resolves to /tmp/x and is rejected; the separator
          // also stops /tmp/outside from passing as a prefix match.
          if (newPath != destPath && !newPath.startsWith(destPath + File.separator))
            throw new IOException(s"Zip entry is outside of the target directory: $fileName")
          new File(newFile.getParent).mkdirs()
          if (entry.isDirectory) {
            newFile.mkdir()
          }
          else {
            using(new FileOutputStream(newFile)) { fos =>
              // Copies only the current entry, since ZipInputStream stops at the end of each
              // entry.
              IOUtils.copy(zis, fos)
            }
          }
          result
        }
      }
    }.flatten
  }

  def create(files: Map[String, InputStream], dest: File): File = {
    val out = new ZipOutputStream(new FileOutputStream(dest))
    try files.foreach {
      case (name, content) =>
        val entry = new ZipEntry(name)
        out.putNextEntry(entry)
        IOUtils.copy(content, out)
        content.close()
        out.closeEntry()
    } finally {
      // Closes every input again even after a failure, with Try ignoring errors from streams
      // already closed.
      files.values.foreach(content => Try(content.close()))
      out.close()
    }
    dest
  }

  def archive(files: Seq[File], dest: File, stripPrefix: Option[String] = None): File = {
    val out = new ZipOutputStream(new FileOutputStream(dest))
    def filename(file: File): String = stripPrefix.map { prefix =>
      // With prefix "/data", the file "/data/a/b.txt" becomes "a/b.txt"; a path outside the prefix
      // stays unchanged.
      file.getPath.stripPrefix(prefix).stripPrefix(File.separator)
    } getOrElse file.getAbsolutePath

    try files.foreach { file =>
      val entry = new ZipEntry(filename(file))
      out.putNextEntry(entry)
      using(new FileInputStream(file)) { content =>
        IOUtils.copy(content, out)
      }
      out.closeEntry()
    } finally out.close()
    dest
  }
}
