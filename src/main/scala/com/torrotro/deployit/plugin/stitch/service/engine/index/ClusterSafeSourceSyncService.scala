/*
 * Runs a source scan in its own transaction. Lock and query timeouts, whether thrown directly or
 * wrapped in a TransactionSystemException, become ParallelSyncOccurredException, and other
 * failures pass through unchanged. Because Try.recover catches what its cases throw, callers get a
 * Failure rather than an exception.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.index

import javax.persistence.{LockTimeoutException, QueryTimeoutException}
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service
import org.springframework.transaction.TransactionSystemException
import org.springframework.transaction.annotation.{Propagation, Transactional}
import com.torrotro.deployit.engine.spi.exception.DeployitException
import com.torrotro.deployit.plugin.api.flow.ExecutionContext
import com.torrotro.deployit.plugin.stitch.model.ci.BaseSource

import scala.util.{Failure, Success, Try}

@Service
@Autowired
class ClusterSafeSourceSyncService(sourceIndexerService: SourceIndexerService) extends SourceSyncService {

  /**
   * REQUIRES_NEW suspends any caller transaction, so this scan commits or rolls back on its own.
   */
  @Transactional(transactionManager = "stitchTransactionManager", propagation = Propagation.REQUIRES_NEW)
  override def sync(source: BaseSource, branchName: Option[String], ctx: Option[ExecutionContext]): Try[Any] = {
    Try {
      // A Failure from the indexer is rethrown so the outer Try captures it and recover can map
      // it.
      sourceIndexerService.scanSource(source, branchName, ctx) match {
        case Failure(exception) => throw exception
        case Success(value) => value
      }
    } recover {
      case _: LockTimeoutException => throw ParallelSyncOccurredException()
      // The declared Unit result never reaches a Success, because handleWrappedException always
      // throws.
      case e: TransactionSystemException => handleWrappedException(e.getOriginalException)
      case e: Throwable => throw e
    }
  }

  /**
   * Every case throws. A timeout becomes ParallelSyncOccurredException, and any other cause is
   * rethrown as it is.
   */
  private def handleWrappedException(ex: Throwable): Unit = ex match {
    case _: QueryTimeoutException =>  throw ParallelSyncOccurredException()
    case _: LockTimeoutException =>  throw ParallelSyncOccurredException()
    case e: Throwable => throw e
  }
}
final case class ParallelSyncOccurredException() extends DeployitException
