/*
 * Writes Report objects as CSV through two CsvMessageProvider classes and through
 * ReportUtils.toCsv, and checks that assigning a role again in RoleAssignments keeps one entry for
 * that role.
 */
package com.torrotro.deployit.core.api

import java.io.ByteArrayOutputStream

import com.torrotro.deployit.core.api.dto.{Report, RoleAssignments}
import com.torrotro.deployit.core.api.resteasy.CsvMessageProvider
import com.torrotro.deployit.core.rest.api.reports.ReportUtils
import javax.ws.rs.core.MediaType
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class ReportCsvTest {

  @Test def reportIsWrittenAsCsvInSortedColumnOrder(): Unit = {
    val report = new Report
    val first = report.addLine()
    first.addValue("user", "admin")
    first.addValue("state", "DONE")
    report.addLine().addValue("state", "FAILED")
    // The second line gets its values in the opposite order to the first, through getLines. The
    // header still comes out as state then user, so columns are sorted by name rather than taken
    // in insertion order.
    report.getLines.get(1).addValue("user", "deployer")
    val csv = new MediaType("text", "csv")
    val provider = new CsvMessageProvider
    assertTrue(provider.isWriteable(classOf[Report], null, null, csv))
    val out = new ByteArrayOutputStream
    provider.writeTo(report, classOf[Report], null, null, csv, null, out)
    // Every header and value is double-quoted, rows are joined with \n, and there is no trailing
    // newline.
    assertEquals("\"state\",\"user\"\n\"DONE\",\"admin\"\n\"FAILED\",\"deployer\"", out.toString)
  }

  @Test def anEmbeddedQuoteIsDoubledInTheRestCsv(): Unit = {
    val report = new Report
    report.addLine().addValue("name", "a \"b\", c")
    val out = new ByteArrayOutputStream
    new com.torrotro.deployit.core.rest.resteasy.CsvMessageProvider().writeTo(report, classOf[Report], null, null, new MediaType("text", "csv"), null, out)
    // Inside a quoted field each embedded quote is doubled, and the comma stays as it is: a "b", c
    // becomes "a ""b"", c".
    assertEquals("\"name\"\n\"a \"\"b\"\", c\"", out.toString)
  }

  @Test def anEmbeddedQuoteIsDoubledInTheReportUtilsCsv(): Unit = {
    val report = new Report
    report.addLine().addValue("name", "a \"b\", c")
    // toCsv returns an iterable of text chunks; this one-line report comes back as a single chunk
    // with the same quoting as the REST provider.
    assertEquals(List("\"name\"\n\"a \"\"b\"\", c\""), ReportUtils.toCsv(report).iterator.asScala.toList)
  }

  @Test def assigningARoleAgainReplacesItsPrincipals(): Unit = {
    val assignments = new RoleAssignments
    assignments.assignRole("deployers", List("alice").asJava)
    assignments.assignRole("deployers", List("bob").asJava)
    // The second assignment of deployers replaces the first instead of adding a second entry, so
    // only bob remains.
    assertEquals(1, assignments.getAssignments.size)
    assertEquals(List("bob").asJava, assignments.getAssignments.get(0).getPrincipals)
  }
}
