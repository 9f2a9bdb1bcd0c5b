package com.torrotro.deployit.core.rest.api

import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.util.zip.ZipInputStream

import com.torrotro.deployit.core.api.dto.InternalReport
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class SupportServiceImplTest {
  @Test def zipsDirectoriesWithoutPasswordLinesListsOthersAndKeepsFailedReportsAsErr(): Unit = {
    val conf = Files.createTempDirectory("conf")
    Files.write(conf.resolve("deployit.conf"), "http.port=4516\nadmin.password=secret\n".getBytes)
    Files.write(conf.resolve("a.lck"), "x".getBytes)
    val logs = Files.createTempDirectory("logs")
    Files.write(logs.resolve("server.log"), "x".getBytes)
    val out = new ByteArrayOutputStream
    new SupportServiceImpl().prepareSupportZip(out, List(conf.toString).asJava, List(logs.toString).asJava,
      List(new InternalReport("ok", "json", () => "{}"), new InternalReport("bad", "json", () => throw new IllegalStateException("no data"))).asJava)
    val zip = new ZipInputStream(new java.io.ByteArrayInputStream(out.toByteArray))
    val entries = Iterator.continually(zip.getNextEntry).takeWhile(_ != null).map(e => e.getName -> new String(zip.readAllBytes)).toMap
    val nl = System.lineSeparator
    assertEquals(Set(s"${conf.getFileName}/deployit.conf", s"${logs.getFileName}.txt", "ok.json", "bad.err"), entries.keySet)
    assertEquals(s"http.port=4516$nl<line contained a password and was removed>$nl", entries(s"${conf.getFileName}/deployit.conf"))
    assertEquals(s"${logs.getFileName}\n  - server.log\n", entries(s"${logs.getFileName}.txt"))
    assertEquals("{}", entries("ok.json"))
    assertEquals("no data", entries("bad.err").linesIterator.next())
  }
}
