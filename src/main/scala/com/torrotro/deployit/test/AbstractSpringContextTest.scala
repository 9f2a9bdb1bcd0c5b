/*
 * Mixes Spring test-context support into a ScalaTest suite. A TestContextManager for the concrete
 * class injects beans into the suite before any other beforeAll work and runs after-class
 * callbacks once all other cleanup is done. autowired builds ad hoc beans.
 */
package com.torrotro.deployit.test

import org.scalatest.{BeforeAndAfterAll, Suite}
import org.springframework.beans.factory.config.AutowireCapableBeanFactory
import org.springframework.test.annotation.DirtiesContext
import org.springframework.test.context.TestContextManager

import scala.reflect.ClassTag

/**
 * Makes Spring discard the cached context after this class instead of sharing it with other
 * classes.
 */
@DirtiesContext
trait AbstractSpringContextTest extends BeforeAndAfterAll {
  this: Suite =>

  val manager = new TestContextManager(this.getClass)

  override protected def beforeAll() {
    manager.prepareTestInstance(this)
    super.beforeAll()
  }

  override protected def afterAll() {
    super.afterAll()
    manager.afterTestClass()
  }

  /**
   * Creates a new T on each call by constructor autowiring, with dependency checking enabled.
   */
  def autowired[T](implicit ct: ClassTag[T]): T =
    manager.getTestContext.getApplicationContext.getAutowireCapableBeanFactory.autowire(
      ct.runtimeClass, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, true).asInstanceOf[T]
}
