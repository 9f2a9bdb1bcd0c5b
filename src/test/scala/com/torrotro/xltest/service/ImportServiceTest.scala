/*
 * Tests ImportService with a fake test tool whose parser reads each matched file as lines of "run
 * name result" and makes one Event per line. The service gets callbacks that append each stored
 * run and each qualification result to buffers, and the assertions read those buffers. The second
 * test starts a nested import of the same specification from inside the parser through onParse.
 */
package com.torrotro.xltest.service

import java.nio.file.{Files, Path}
import java.util.{Collections, SortedSet, List => JList}

import scala.collection.mutable.ListBuffer
import scala.jdk.CollectionConverters._

import com.torrotro.overthere.OverthereFile
import com.torrotro.overthere.local.LocalFile
import com.torrotro.xlt.plugin.api.resultparser.{NothingToImportException, TestResultParser}
import com.torrotro.xlt.plugin.api.testrun.Event
import com.torrotro.xltest.domain._
import com.torrotro.xltest.repository.EventRepository
import com.torrotro.xltest.serialize.exceptionmappers.ImportExceptionMapper
import com.torrotro.xltest.utils.glob.Globbit.GlobMode
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** Imports "run name result" lines; runs qualify when all their results passed. */
class ImportServiceTest {
  val stored = ListBuffer[JList[Event]]()
  val qualified = ListBuffer[QualificationResult]()
  /**
   * Runs at the start of every parse. The second test uses it to start another import while this
   * one is still parsing.
   */
  var onParse: () => Unit = () => ()
  val tool: TestToolFactory = new TestToolFactory {
    def create(s: BaseTestSpecification, root: OverthereFile, events: EventRepository): TestResultParser =
      (files: SortedSet[OverthereFile], name: String) => {
        onParse()
        // Each file is read whole, trimmed and split on newlines, so "r1 login passed\nr2 login
        // passed" gives two events. A line without exactly three space-separated words fails the
        // match below.
        files.asScala.toList.flatMap(f => new String(f.getInputStream.readAllBytes).trim.split("\n").map { l =>
          val Array(run, test, result) = l.split(" ")
          new Event(Map[String, AnyRef]("run_id" -> run, "name" -> test, "result" -> result).asJava)
        }).asJava
      }
    def getGlobMode = GlobMode.FILES
  }
  val service = new ImportService(_ => tool, null, run => stored += run, r => qualified += r)
  /**
   * A run qualifies only when every one of its events has result "passed". Run r2 has a failed
   * logout, so it does not qualify.
   */
  val qualification: Qualification = (s, runId, _) => events =>
    new QualificationResult(s.getId, runId, events.asScala.forall(_.get("result") == "passed"))
  def spec(pattern: String) = new ActiveTestSpecification("Specs/s", "s", qualification, "lines", pattern)

  /**
   * Writes three files into a fresh temp directory. Run r2 spans both .txt files, and r3 appears
   * only in the .log.
   */
  def results(): OverthereFile = {
    val dir = Files.createTempDirectory("results")
    Files.createDirectories(dir.resolve("a/b"))
    Files.writeString(dir.resolve("a/one.txt"), "r1 login passed\nr2 login passed")
    Files.writeString(dir.resolve("a/b/two.txt"), "r2 logout failed")
    Files.writeString(dir.resolve("a/skip.log"), "r3 x passed")
    LocalFile.valueOf(dir.toFile)
  }

  @Test def importsMatchingFilesAsRunsAndQualifiesEach(): Unit = {
    service.importTestResults(spec("**/*.txt"), "r", results())
    // a/b/two.txt sorts before a/one.txt; skip.log is not matched
    assertEquals(List(List("r2", "r2"), List("r1")), stored.map(_.asScala.map(_.getTestRunId).toList).toList)
    assertEquals(List("logout", "login"), stored(0).asScala.map(_.get("name")).toList)
    assertEquals(List(("r2", false), ("r1", true)), qualified.map(q => (q.getTestRunId, q.isQualified)).toList)
  }

  @Test def failsWithNothingToImportOrAConcurrentImportOfTheSameSpecification(): Unit = {
    val e = assertThrows(classOf[NothingToImportException], () => service.importTestResults(spec("*.xml"), "r", results()))
    assertTrue(e.getMessage.contains("with pattern '*.xml'"))
    onParse = () => {
      // The nested import must be refused while the outer one is parsing, and the mapper must
      // answer the refusal with status 409.
      val answer = new ImportExceptionMapper().toResponse(assertThrows(classOf[ConcurrentImportException],
        () => service.importTestResults(spec("**/*.txt"), "r", results())))
      assertEquals((409, "illegal.argument"), (answer.getStatus, answer.getEntity.asInstanceOf[java.util.Map[String, AnyRef]].get("error_code")))
    }
    // Uses a plain specification with no qualification, plus extra metadata build=7 that every
    // imported event is expected to carry. Only this outer import stores events, because the
    // nested one is refused.
    service.importTestResults(new BaseTestSpecification("Specs/s", "s", null) with TestToolNameAware { def getTestToolName = "lines" },
      "r", results(), Collections.singletonMap[String, AnyRef]("build", "7"))
    assertEquals(List("7", "7", "7", "7"), stored.flatMap(_.asScala.map(_.get("build"))).toList) // ** /* takes skip.log too
    assertTrue(qualified.isEmpty)
  }
}
