/*
 * Writes a support zip into memory from one temporary directory, used both as the configuration
 * source and as the directory to list, plus two reports. It then reads every entry back into a map
 * of name to text. The expected names show the layout: each config file sits under the directory's
 * name with its password lines replaced, and the listing is a text file named after the directory.
 * Each report is stored as name.extension, or as name.err starting with the exception message when
 * its supplier throws.
 */
package com.torrotro.deployit.core.rest.api

import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.util.Arrays.asList
import java.util.zip.ZipInputStream

import com.torrotro.deployit.core.api.dto.InternalReport
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The support zip: configuration files with password lines scrubbed, directory listings, reports (a failing one as .err). */
class SupportServiceImplTest {
  @Test def zipsConfigurationWithoutPasswordsListingsAndReports(): Unit = {
    val conf = Files.createTempDirectory("conf")
    // One plain line and one password line, so the scrub can be seen to remove only the second.
    Files.writeString(conf.resolve("deployit.conf"), "http.port=4516\nadmin.password=secret\n")
    val out = new ByteArrayOutputStream
    new SupportServiceImpl().prepareSupportZip(out, asList(conf.toString), asList(conf.toString),
      asList(new InternalReport("types", "json", () => "[]"), new InternalReport("broken", "csv", () => throw new IllegalStateException("no data"))))
    val zip = new ZipInputStream(new java.io.ByteArrayInputStream(out.toByteArray))
    // Reads entries until getNextEntry returns null. readAllBytes reads only the current entry, so
    // each name is paired with its own content.
    val entries = Iterator.continually(zip.getNextEntry).takeWhile(_ != null).map(e => e.getName -> new String(zip.readAllBytes)).toMap
    val dir = conf.getFileName.toString
    // Line separators are normalised so the comparison holds whether the scrubbed file uses the
    // platform separator or a plain newline.
    assertEquals("http.port=4516\n<line contained a password and was removed>\n", entries(s"$dir/deployit.conf").replace(System.lineSeparator, "\n"))
    assertEquals(s"$dir\n  - deployit.conf\n", entries(s"$dir.txt"))
    assertEquals("[]", entries("types.json"))
    assertEquals(true, entries("broken.err").startsWith("no data"))
  }
}
