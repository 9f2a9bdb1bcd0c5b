/*
 * Tests the plans that TestRun builds. A run is wired to a test set, an EventDispatcher and an
 * empty set of used stores. Its plan's steps are executed in order against JDK proxies of
 * ExecutionContext and Repository. The tests check the events sent, the used stores, handler
 * deregistration and a failing script. They also cover a run whose used stores are null, and how
 * nested serial, parallel and lead-time plans become a block tree.
 */
package com.torrotro.xltest.domain

import java.lang.reflect.Proxy
import java.net.URI
import java.util.{Collections, HashSet, List => JList, Map => JMap}

import scala.collection.mutable.ListBuffer
import scala.jdk.CollectionConverters._

import com.torrotro.deployit.booter.local.LocalBooter
import com.torrotro.deployit.engine.api.execution.{BlockState, CompositeBlockState}
import com.torrotro.deployit.engine.tasker.{BlockPath, TaskStep}
import com.torrotro.deployit.plugin.api.flow.ExecutionContext
import com.torrotro.deployit.plugin.api.flow.StepExitCode._
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.api.services.Repository
import com.torrotro.xltest.plan._
import com.torrotro.xltest.service.EventDispatcher
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test}

object TestRunTest {
  @BeforeAll def boot(): Unit = LocalBooter.boot()
}

class TestRunTest {
  /**
   * Builds a JDK proxy of interface c that matches each call by method name and arguments against
   * answer; unmatched calls return null.
   */
  def proxy[T](c: Class[T])(answer: PartialFunction[(String, Array[AnyRef]), AnyRef]): T =
    Proxy.newProxyInstance(getClass.getClassLoader, Array(c), (_, m, a) => answer.applyOrElse((m.getName, a), (_: Any) => null)).asInstanceOf[T]

  /**
   * The id ends in r1, which the events carry as the run id.
   */
  def run(set: TestSetDefinition, dispatcher: EventDispatcher = new EventDispatcher): TestRun = {
    val r = new TestRun
    r.setEventDispatcher(dispatcher)
    r.setId("Applications/TestRuns/r1")
    r.setTestSetDefinition(set)
    r.setUri(URI.create("http://localhost/events"))
    // Starts empty so that the steps can add the stores the processors report.
    r.setUsedStores(new HashSet[Store])
    r
  }

  @Test def runsItsTestSetScriptBetweenStartAndFinishEventsSentToTheRunsProcessors(): Unit = {
    val set = Type.valueOf("xltest.TestSetDefinition").getDescriptor.newInstance[TestSetDefinition]("Applications/sets/smoke")
    set.setProperty("commandLine", "run-smoke")
    // Returns no events for any query; it only has to be collected as a used store.
    val store = new Store {
      def getEventsOfRun(id: TestRunId) = Collections.emptyList[Event]
      def getEventsOfRun(id: TestRunId, q: JMap[String, AnyRef]) = Collections.emptyList[Event]
      def getEventsBetween(from: Long, to: Long, q: JMap[String, AnyRef]) = Collections.emptyList[Event]
    }
    val seen = ListBuffer[Event]()
    // Records each event and reports store as used, from where the run collects it.
    val processor = new EventProcessor { def handle(e: Event): Unit = { seen += e; usedStores.add(store) } }
    // The repository answers only a search for the EventProcessor type, with this one processor.
    val repository = proxy(classOf[Repository]) { case ("search", Array(t)) if t == Type.valueOf(classOf[EventProcessor]) => List(processor).asJava }
    val dispatcher = new EventDispatcher
    val r = run(set, dispatcher)
    // Each plan step is a TaskStep wrapping the step that is executed here.
    val steps = r.plan().getStepList.asScala.map(_.asInstanceOf[TaskStep].step).toList
    assertEquals(List("Initialize event listeners", "Send 'startTestRun' event", "Executing Test set 'Applications/sets/smoke' on local environment",
      "Send 'finishTestRun' event", "Deregister event listeners"), steps.map(_.getDescription))
    val context = proxy(classOf[ExecutionContext]) { case ("getRepository", _) => repository }
    // The steps run in plan order, so listeners exist before the start event and are removed after
    // the finish event.
    assertEquals(List(SUCCESS, SUCCESS, SUCCESS, SUCCESS, SUCCESS), steps.map(_.execute(context)))
    assertEquals(List("startTestRun", "result", "finishTestRun"), seen.map(_.getType).toList)
    // Every event carries the run id "r1".
    assertEquals(List("r1", "r1", "r1"), seen.map(_.get(TestRun.ID)).toList)
    assertEquals("Applications/sets/smoke", seen.head.get(TestRun.TEST_SET_ID))
    assertEquals(Set(store), r.getUsedStores.asScala.toSet)
    // The last step removed the run's handlers from the dispatcher.
    assertTrue(dispatcher.getRunSpecificEventHandlers(r.getTestRunId).isEmpty)

    set.setProperty("commandLine", "other") // the script raises: the step fails
    // Index 2 is the script step; only that step of a fresh run, with its own dispatcher, is
    // executed.
    assertEquals(FAIL, run(set).plan().getStepList.asScala.map(_.asInstanceOf[TaskStep].step).apply(2).execute(context))
  }

  @Test def unloadsTheProcessorsOfARunThatHasNoStoresYet(): Unit = {
    val dispatcher = new EventDispatcher
    val r = run(new TestSetDefinition { setId("Applications/sets/s"); override def plan = new TestPlan(null, "x") }, dispatcher)
    // No stores yet, so the deregistration step has to cope with a null set.
    r.setUsedStores(null)
    dispatcher.registerHandler(r.getTestRunId, new EventProcessor { def handle(e: Event): Unit = () })
    // The last step succeeds even with a null context, and it removes the registered handler.
    assertEquals(SUCCESS, r.plan().getStepList.asScala.map(_.asInstanceOf[TaskStep].step).last.execute(null))
    assertTrue(dispatcher.getRunSpecificEventHandlers(r.getTestRunId).isEmpty)
  }

  @Test def nestsSerialParallelAndLeadTimePlansAsBlocksAndRefusesOthers(): Unit = {
    def runOf(p: Plan) = run(new TestSetDefinition { setId("Applications/sets/s"); override def plan = p })
    val test = new TestPlan(null, "x")
    // Renders a block and its children recursively as Description[child,child].
    def tree(b: BlockState): String = b match {
      case c: CompositeBlockState => c.getDescription + c.getBlocks.asScala.map(tree).mkString("[", ",", "]")
      case s => s.getDescription
    }
    // A serial plan of a zero lead time followed by a parallel plan of two test plans, built as
    // the block tree under path 0.
    val block = runOf(new SerialPlan(List[Plan](new LeadTimePlan(0), new ParallelPlan(List[Plan](test, test).asJava)).asJava)).planWithoutBuilding().build(BlockPath("0"))
    assertEquals("Test run Applications/TestRuns/r1[Initialize listeners,Start test run,In sequence[Wait for other processes to start...," +
      "In parallel[Test run for Applications/sets/s,Test run for Applications/sets/s]],Finish test run,Unload listeners]", tree(block))
    // A plan type that the run does not handle makes plan() throw.
    assertThrows(classOf[RuntimeException], () => runOf(new Plan {}).plan())
  }
}
