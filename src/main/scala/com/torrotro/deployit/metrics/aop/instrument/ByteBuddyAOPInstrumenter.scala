/*
 * Weaves an advice class into already loaded classes through the Byte Buddy agent. instrument
 * first installs the agent. It then resolves each configured advice into class names and a join
 * point, and redefines every named class so that the advice applies to the methods the matcher
 * service selects. The redefinitions run asynchronously and are combined into one future.
 */
package com.torrotro.deployit.metrics.aop.instrument

import java.util.concurrent.Executors

import grizzled.slf4j.Logging
import net.bytebuddy.ByteBuddy
import net.bytebuddy.agent.ByteBuddyAgent
import net.bytebuddy.asm.Advice
import net.bytebuddy.dynamic.loading.ClassReloadingStrategy
import net.bytebuddy.dynamic.scaffold.TypeValidation
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service
import com.torrotro.deployit.metrics.aop.advice.JoinPointMatcherService
import com.torrotro.deployit.metrics.config.model.{MethodJoinPoint, WeaverConfig}

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

@Autowired
@Service
class ByteBuddyAOPInstrumenter (joinPointMatcherService: JoinPointMatcherService, aspectResolver: AspectResolver) extends AOPInstrumenter with Logging {

  /**
   * One thread runs every redefinition, so classes are redefined one at a time, in the order they
   * were submitted.
   */
  implicit private val executionContext: ExecutionContext =
    ExecutionContext.fromExecutorService(Executors.newSingleThreadExecutor)

  private def instrumentClass(className: String, joinPoint: MethodJoinPoint, adviceClass: Class[_]): Future[Unit] = {
    Future {
      debug(s"Instrumenting $className")
      // Class.forName loads and initialises the class; an unknown name fails this future with
      // ClassNotFoundException.
      val clazz = Class.forName(className)
      new ByteBuddy()
        .`with`(TypeValidation.DISABLED)
        .redefine(clazz)
        .visit(Advice.to(adviceClass).on(joinPointMatcherService.build(joinPoint)))
        .make()
        .load(clazz.getClassLoader, ClassReloadingStrategy.fromInstalledAgent())
    }
  }

  /**
   * Returns None when the agent cannot be installed. Otherwise it returns one future over all
   * redefinitions, and that future fails if any single redefinition fails.
   */
  override def instrument(weaverConfig: WeaverConfig, adviceClass: Class[_]): Option[Future[List[Unit]]] = {
    Try {
      ByteBuddyAgent.install()
    } recoverWith {
      case e: IllegalStateException =>
        warn("ByteBuddy agent is not present. Skipping metrics instrumentation.")
        Failure(e)
    } map { _ =>
      val futures = weaverConfig.advices.map (aspectResolver.resolve)
                                        .flatMap {
                                          advice =>
                                            advice.classNames map {
                                              className =>
                                                instrumentClass(className, advice.joinPoint, adviceClass)
                                            }
                                        }

      val sequence = Future.sequence(futures)
      sequence onComplete {
        case Success(_) => info("Instrumentation complete")
        case Failure(ex) => error(s"Error instrumenting AOP metrics. ${ex.getMessage}"); throw ex
      }
      sequence
    } toOption
  }

}
