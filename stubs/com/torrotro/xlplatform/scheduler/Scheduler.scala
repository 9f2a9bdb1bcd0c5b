// Stand-in for the maker's scheduler library (xlplatform.scheduler): an actor system with a scheduler
// actor that sends each scheduled job's message to its actor at every firing of the job's cron trigger
// (Spring's six-field cron form, seconds first), until the job is cancelled or replaced by name.
package com.torrotro.xlplatform.scheduler

import java.time.{Duration, ZonedDateTime}

import akka.actor.{Actor, ActorRef, ActorSystem, Props}
import com.torrotro.xlplatform.scheduler.Scheduler.Messages.{CancelJob, ScheduleJob}
import com.typesafe.config.ConfigFactory
import org.springframework.scheduling.support.CronExpression

import scala.concurrent.duration._

case class CronTrigger(expression: String)

case class ActorJob(name: String, actor: ActorRef, message: Any)

object Scheduler {
  object Messages {
    case class ScheduleJob(job: ActorJob, trigger: CronTrigger)
    case class CancelJob(name: String)
  }
  private case class Fire(job: ActorJob, cron: CronExpression, nr: Int)
}

class Scheduler extends Actor {
  import Scheduler.Fire
  import context.dispatcher
  private var jobs = Map.empty[String, Int]
  private var nr = 0

  private def next(f: Fire): Unit = Option(f.cron.next(ZonedDateTime.now())).foreach { at =>
    context.system.scheduler.scheduleOnce(Duration.between(ZonedDateTime.now(), at).toMillis.max(0).millis, self, f)
  }

  override def receive: Receive = {
    case ScheduleJob(job, trigger) =>
      nr += 1
      jobs += job.name -> nr
      next(Fire(job, CronExpression.parse(trigger.expression), nr))
    case CancelJob(name) => jobs -= name
    case f: Fire if jobs.get(f.job.name).contains(f.nr) =>
      f.job.actor ! f.job.message
      next(f)
  }
}

object SchedulerActorSystem {
  lazy val actorSystem: ActorSystem = ActorSystem("xl-scheduler", ConfigFactory.defaultReference())
  lazy val scheduler: ActorRef = actorSystem.actorOf(Props[Scheduler](), "scheduler")
}
