/*
 * Wraps each test in a Spring transaction that is rolled back afterwards. The suite must assign
 * transactionManager before the first test runs. Each transaction is named after its test and
 * copies its settings from a class-level transactional annotation when one is present. The
 * companion fires commit callbacks without committing.
 */
package com.torrotro.deployit.test

import org.scalatest.{ BeforeAndAfterEachTestData, Suite, TestData }
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.TransactionStatus
import org.springframework.transaction.annotation.SpringTransactionAnnotationParser
import org.springframework.transaction.support.{ DefaultTransactionDefinition, TransactionSynchronizationManager }
import com.torrotro.deployit.util.PasswordEncrypter
import com.torrotro.deployit.util.DeployitKeys

trait AbstractTransactionalTest extends BeforeAndAfterEachTestData { this: Suite =>
  var transactionManager: PlatformTransactionManager = _
  var transactionStatus: TransactionStatus = _

  // Runs once for each suite instance, at construction and before any test.
  PasswordEncrypter.init(DeployitKeys.DEFAULT_PASSWORD_ENCRYPTION_KEY)

  override protected def beforeEach(testData: TestData) {
    super.beforeEach(testData)
    val annotationParser = new SpringTransactionAnnotationParser()
    val attr = annotationParser.parseTransactionAnnotation(getClass())
    val definition = new DefaultTransactionDefinition()
    definition.setName(testData.name)
    if (attr != null) {
      definition.setIsolationLevel(attr.getIsolationLevel)
      definition.setPropagationBehavior(attr.getPropagationBehavior)
      definition.setReadOnly(attr.isReadOnly)
    }
    transactionStatus = transactionManager.getTransaction(definition)

    beforeEachInTransaction()
  }

  override protected def afterEach(testData: TestData) {
    super.afterEach(testData)
    // Rolling back after the superclass cleanup discards everything the test wrote.
    transactionManager.rollback(transactionStatus)
  }

  /**
   * Hook for setup that must run inside the test's transaction; it does nothing by default.
   */
  def beforeEachInTransaction() {
  }

  def triggerTransactionCommitSynchronization(): Unit = {
    AbstractTransactionalTest.triggerTransactionCommitSynchronization()
  }

}

object AbstractTransactionalTest {

  def triggerTransactionCommitSynchronization(): Unit = {
    import scala.jdk.CollectionConverters._
    // afterCommit runs before afterCompletion, and 0 is
    // TransactionSynchronization.STATUS_COMMITTED, so this mimics a commit while the transaction
    // stays uncommitted.
    TransactionSynchronizationManager.getSynchronizations().asScala.foreach(_.afterCommit())
    TransactionSynchronizationManager.getSynchronizations().asScala.foreach(_.afterCompletion(0))
    // Clearing and reinitializing drops the callbacks already fired so they do not run twice,
    // while later registrations still work.
    TransactionSynchronizationManager.clearSynchronization()
    TransactionSynchronizationManager.initSynchronization()
  }

}
