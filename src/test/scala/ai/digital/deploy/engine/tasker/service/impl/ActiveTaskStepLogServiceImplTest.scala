/*
 * Starts a Spring context on a Derby database with the SQL step log repository, the message
 * service and the service under test. StepLogBeans adds the batch executor repository on the main
 * JdbcTemplate. The test stores log lines of two tasks, reads them back per step and per task,
 * then deletes one task's logs.
 */
package ai.digital.deploy.engine.tasker.service.impl

import com.torrotro.deployit.core.events.TaskStepLogEvent
import com.torrotro.deployit.core.sql.MainDatabase
import com.torrotro.deployit.core.sql.batch.JdbcBatchExecutorRepository
import com.torrotro.deployit.engine.tasker.repository.sql.SqlTaskStepLogRepository
import com.torrotro.deployit.exception.NotFoundException
import com.torrotro.deployit.local.message.MessageService
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.context.annotation.{Bean, Configuration}
import org.springframework.jdbc.core.JdbcTemplate

@Configuration
class StepLogBeans {
  @Bean def mainBatchExecutorRepository(@Qualifier("mainJdbcTemplate") jdbc: JdbcTemplate) = new JdbcBatchExecutorRepository(jdbc)
}

class ActiveTaskStepLogServiceImplTest {
  private val service = MainDatabase.context(MainDatabase.derby("steplog"), classOf[StepLogBeans], classOf[SqlTaskStepLogRepository],
    classOf[MessageService], classOf[ActiveTaskStepLogServiceImpl]).getBean(classOf[ActiveTaskStepLogServiceImpl])

  @Test def storesLinesAndJoinsThemPerStepByAttemptAndLine(): Unit = {
    // The two lines of step 0_1 are given out of their expected order and end in newlines. findOne
    // must return a before b, joined by one newline with no trailing one.
    service.batchCreate(Seq(TaskStepLogEvent("t1", "0_1", "b\n", 1, "INFO", 2), TaskStepLogEvent("t1", "0_1", "a\n", 2, "INFO", 1),
      TaskStepLogEvent("t1", "0_2", "c", 1, "INFO", 1)), 1000L)
    // A second task's line, so that findAll for t1 must leave it out.
    service.create(TaskStepLogEvent("t2", "0_1", "other", 1, "INFO", 1), 1000L)
    assertEquals("a\nb", service.findOne("t1", "0_1").getLog)
    assertEquals(Set("0_1", "0_2"), service.findAll("t1").map(_.getStepPath).toSet)
    service.delete("t1")
    assertEquals(Nil, service.findAll("t1"))
    // After delete, a missing step log is reported with NotFoundException naming the step and
    // task, rather than as null.
    assertEquals("No log of step 0_1 of task t1", assertThrows(classOf[NotFoundException], () => service.findOne("t1", "0_1")).getMessage)
  }
}
