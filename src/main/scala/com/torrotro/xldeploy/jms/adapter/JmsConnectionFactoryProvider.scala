/*
 * Builds the task queue's target ConnectionFactory once, on first use, from the task queue config.
 * An in-process queue uses the embedded broker's factory. Otherwise the configured driver class is
 * instantiated from the URL and wrapped so every connection uses the configured username and
 * password. The single and caching factories both wrap that one target, so driver errors surface
 * when either is first accessed, not when the provider is constructed.
 */
package com.torrotro.xldeploy.jms.adapter

import com.torrotro.deployit.core.config.{ExternalConfig, InProcessConfig, XldConfig}
import javax.jms.ConnectionFactory
import org.springframework.jms.connection.{CachingConnectionFactory, SingleConnectionFactory, UserCredentialsConnectionFactoryAdapter}

/**
 * The connection factories of the task queue: the embedded broker's when the task engine runs in process, else
 * those of the configured JMS driver (a ConnectionFactory class taking the broker URL), with its credentials.
 */
class JmsConnectionFactoryProvider(xldConfig: XldConfig) {

  /**
   * Lazy, so the embedded broker starts or the driver class loads only once a factory is actually
   * requested.
   */
  private lazy val target: ConnectionFactory = xldConfig.taskQueue.queueConfig match {
    case _: InProcessConfig => EmbeddedBrokerConnectionFactory.initialize()
    case ExternalConfig(driver, url, username, password) =>
      val adapter = new UserCredentialsConnectionFactoryAdapter
      adapter.setTargetConnectionFactory(external(driver, url))
      adapter.setUsername(username)
      adapter.setPassword(password)
      adapter
  }

  /**
   * Hands every caller the same underlying connection.
   */
  lazy val singleConnectionFactory: ConnectionFactory = new SingleConnectionFactory(target)

  /**
   * Keeps sessions and producers open for reuse across sends, instead of opening new ones each
   * time.
   */
  lazy val cachingConnectionFactory: ConnectionFactory = new CachingConnectionFactory(target)

  /**
   * Three driver problems are told apart: the class is missing, it is not a ConnectionFactory, or
   * it has no public constructor taking one String. Exceptions thrown by the constructor itself
   * are not caught here.
   */
  private def external(driver: String, url: String): ConnectionFactory = {
    val driverClass = try Class.forName(driver) catch {
      case _: ClassNotFoundException => throw UnsupportedDriverException(s"JMS driver $driver is not on the class path")
    }
    // Checked before construction so a wrong class fails with a message naming the driver rather
    // than a ClassCastException at the cast.
    if (!classOf[ConnectionFactory].isAssignableFrom(driverClass))
      throw UnsupportedDriverException(s"JMS driver $driver is not a javax.jms.ConnectionFactory")
    try driverClass.getConstructor(classOf[String]).newInstance(url).asInstanceOf[ConnectionFactory] catch {
      case _: NoSuchMethodException => throw UnsupportedJmsConfigurationException(s"JMS driver $driver can't be made from the URL $url")
    }
  }
}
