/*
 * Builds a support ZIP archive and writes it to the caller's stream. Files under the given
 * directories are added with paths relative to each directory's parent. Other directories become
 * indented text listings, and each report's supplier output becomes its own entry. Every entry
 * goes through one helper that opens, writes and closes it, so entries are written one after
 * another on the same ZipOutputStream. Files ending in .xml or .conf are copied line by line with
 * password lines replaced, and missing paths and .lck files are skipped with a log message.
 */
package com.torrotro.deployit.core.rest.api

import java.io._
import java.nio.charset.{Charset, StandardCharsets}
import java.nio.file.Files.copy
import java.util.zip.{ZipEntry, ZipOutputStream}

import com.torrotro.xlplatform.utils.ResourceManagement._

import com.torrotro.deployit.core.api.SupportService
import com.torrotro.deployit.core.api.dto.InternalReport
import grizzled.slf4j.Logging
import org.apache.commons.lang3.exception.ExceptionUtils
import org.springframework.stereotype.Component

import scala.collection.mutable.{StringBuilder => MutableStringBuilder}

@Component
class SupportServiceImpl extends SupportService with Logging {
  /**
   * Matched with a case-sensitive endsWith, so "app.XML" is copied without scrubbing.
   */
  private val passwordFileExtentions: Seq[String] = Seq(".xml", ".conf")
  private val passwordReplacement: String = "<line contained a password and was removed>"

  /**
   * Archive order is fixed: copied directories first, then listings, then reports. An IOException
   * from copying or listing ends the whole archive, while report failures are caught per report.
   */
  override def prepareSupportZip(output: OutputStream, directoriesToZip: java.util.List[String], directoriesToList: java.util.List[String], reportsToZip: java.util.List[InternalReport]): Unit = {
    using(new ZipOutputStream(asBuffered(output))) { zipOutputStream: ZipOutputStream =>
      directoriesToZip.forEach((dir: String) => addToZip(zipOutputStream, new File(dir), None))
      directoriesToList.forEach((dir: String) => listToZip(zipOutputStream, new File(dir)))
      reportsToZip.forEach((reportPath: InternalReport) => reportToZip(zipOutputStream, reportPath))
      zipOutputStream.flush
    }
  }

  /**
   * Reuses a stream that is already buffered instead of wrapping it a second time.
   */
  private def asBuffered(os: OutputStream): OutputStream = os match {
    case bos: BufferedOutputStream => bos
    case other => new BufferedOutputStream(other)
  }

  private def listToZip(zipOutputStream: ZipOutputStream, file: File): Unit = {
    if(file.isDirectory) {
      val listedDirectory = listDirectoryRecursively(file, new MutableStringBuilder(30), 0)
      // Entry name is the directory name plus ".txt", so "logs" becomes "logs.txt". Two listed
      // directories with the same name give a duplicate entry name, which ZipOutputStream rejects
      // with a ZipException.
      withNewZipEntry(file.getName + ".txt", zipOutputStream, () => {
        zipOutputStream.write(listedDirectory.toString.getBytes(Charset.forName("UTF-8")))
      })
    } else {
      logger.info("The file [" + file.getCanonicalFile + "] is not a directory and can't be listed.")
    }
  }

  /**
   * Directories are indented two spaces per depth and files get an extra "  - ". For example, conf
   * holding a.xml and sub/b.txt yields "conf", "  - a.xml", "  sub", "    - b.txt". Sibling order
   * is whatever listFiles returns.
   */
  private def listDirectoryRecursively(file: File, accumulator: MutableStringBuilder, depth: Int): MutableStringBuilder = {
    accumulator.append(Seq.fill(depth)("  ").mkString).append(file.getName).append("\n")
    for(file <- file.listFiles()) {
      if (file.isDirectory) {
        listDirectoryRecursively(file, accumulator, depth + 1)
      } else {
        accumulator.append(Seq.fill(depth)("  ").mkString).append("  - ").append(file.getName).append("\n")
      }
    }

    accumulator
  }

  /**
   * The top-level name becomes the path root, so /var/app/conf/x.xml is stored as "conf/x.xml".
   * Directories get no entry of their own, so empty ones do not appear in the archive.
   */
  private def addToZip(zipOutputStream: ZipOutputStream, fileToZip: File, maybeParentDirectoryName: Option[String]): Unit = {
    withValidFile(fileToZip) match {
      case Some(file) =>
        val zipEntryName = maybeParentDirectoryName.map(parent => s"$parent/${file.getName}").getOrElse(file.getName)
        if (file.isDirectory) {
          file.listFiles().foreach(f => addToZip(zipOutputStream, f, Option(zipEntryName)))
        } else if(shouldScrubPasswordsInFile(file.getName)) {
          zipFileWithScrubPasswords(zipOutputStream, file, zipEntryName)
        } else {
          zipFile(zipOutputStream, file, zipEntryName)
        }
      case None =>
    }
  }

  private def reportToZip(zipOutputStream: ZipOutputStream, internalReport: InternalReport): Unit = {
    try {
      // The supplier runs before any entry is opened. If it throws, no partial report entry is
      // left, and an ".err" entry holds the message and stack trace instead.
      val reportData = internalReport.getReportSupplier.get()
      withNewZipEntry(internalReport.getReportName+ "." + internalReport.getFileType, zipOutputStream, () => {
        zipOutputStream.write(reportData.getBytes(StandardCharsets.UTF_8))
      })
    } catch {
        case error: Exception =>
          val exceptionData: String = s"${error.getMessage}${System.lineSeparator()}${ExceptionUtils.getStackTrace(error)}"
          withNewZipEntry(internalReport.getReportName + ".err", zipOutputStream, () => {
            zipOutputStream.write(exceptionData.getBytes(StandardCharsets.UTF_8))
          })
    }
  }

  // Copies the file line by line, replacing every line that mentions a password
  private def zipFileWithScrubPasswords(zipOutputStream: ZipOutputStream, fileToZip: File, zipEntryName: String): Unit = {
    using(new BufferedReader(new FileReader(fileToZip))) { reader =>
      withNewZipEntry(zipEntryName, zipOutputStream, () => {
        while(reader.ready()) {
          val original = reader.readLine()
          val line = if (shouldScrubPasswordsInLine(original)) {
            passwordReplacement
          } else {
            original
          }
          // Uses the platform default charset and line separator, unlike the UTF-8 used for
          // listings and reports.
          zipOutputStream.write((line + System.lineSeparator()).getBytes)
        }
      })
    }
  }

  private def zipFile(zipOutputStream: ZipOutputStream, fileToZip: File, zipEntryName: String): Unit = {
    withNewZipEntry(zipEntryName, zipOutputStream, () => {
      copy(fileToZip.toPath, zipOutputStream)
    })
  }

  /**
   * Only one entry can be open at a time, so writers must not start another entry. If the writer
   * throws, closeEntry is skipped.
   */
  private def withNewZipEntry(zipEntryName: String, zipOutputStream: ZipOutputStream, writer: () => Unit): Unit = {
    zipOutputStream.putNextEntry(new ZipEntry(zipEntryName))
    writer()
    zipOutputStream.closeEntry()
  }

  private def shouldScrubPasswordsInFile(fileName: String): Boolean =
    passwordFileExtentions.exists(fileName.endsWith(_))

  private def shouldScrubPasswordsInLine(line: String): Boolean =
    // Case-sensitive, so a line containing only "Password" is kept.
    line.contains("password")

  private def withValidFile(fileToZip: File): Option[File] = {
    fileToZip match {
      case file if file == null =>
        logger.info("The file or directory is invalid and cannot be processed")
        None
      case file if !file.exists() =>
        logger.info(s"The file or directory [$file] does not exist and will not be processed")
        None
      case file if file.getName.endsWith(".lck") =>
        logger.info(s"The file or directory [${file.getName}] is a service lock file and will not be processed")
        None
      case file => Option(file)
    }
  }
}
