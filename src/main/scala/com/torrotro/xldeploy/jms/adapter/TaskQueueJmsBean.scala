/*
 * Spring configuration that wires JMS for the task queue from the taskQueue settings. A provider
 * built from the configuration supplies a single-connection factory and a caching connection
 * factory. Sending goes through a JmsTemplate on the caching factory, while listener containers
 * use the single-connection factory with fixed back-off and transacted sessions. Both sides share
 * one destination resolver and one Jackson text converter, so message format and the
 * queue-or-topic choice match.
 */
package com.torrotro.xldeploy.jms.adapter

import com.torrotro.deployit.core.config.XldConfig
import grizzled.slf4j.Logging
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.context.annotation.Bean
import org.springframework.jms.annotation.EnableJms
import org.springframework.jms.config.{DefaultJmsListenerContainerFactory, JmsListenerContainerFactory}
import org.springframework.jms.core.JmsTemplate
import org.springframework.jms.listener.DefaultMessageListenerContainer
import org.springframework.jms.support.converter.{MappingJackson2MessageConverter, MessageConverter, MessageType}
import org.springframework.jms.support.destination.DestinationResolver
import org.springframework.stereotype.Component
import org.springframework.util.backoff.FixedBackOff

import javax.jms.ConnectionFactory

@EnableJms
@Component
class TaskQueueJmsBean(@Autowired xldConfig: XldConfig) extends Logging {
  private val configuration = xldConfig.taskQueue

  @Bean
  def jmsConnectionFactoryProvider = new JmsConnectionFactoryProvider(xldConfig)

  @Bean
  def mainJmsTemplate: JmsTemplate = {
    val jmsMessagingTemplate = new JmsTemplate(cachedConnectionFactory)
    jmsMessagingTemplate.setMessageConverter(jacksonJmsMessageConverter)
    jmsMessagingTemplate.setDestinationResolver(destinationResolver)
    jmsMessagingTemplate
  }

  @Bean
  def singleConnectionFactory: ConnectionFactory = jmsConnectionFactoryProvider.singleConnectionFactory

  @Bean
  def cachedConnectionFactory: ConnectionFactory = jmsConnectionFactoryProvider.cachingConnectionFactory

  @Bean
  def jmsListenerContainerFactory(@Autowired @Qualifier(value = "singleConnectionFactory") connectionFactory: ConnectionFactory): JmsListenerContainerFactory[DefaultMessageListenerContainer] = {
    val factory = new DefaultJmsListenerContainerFactory()
    // FixedBackOff takes the interval first and the attempt count second, so recovery waits
    // backoffTimeout between at most backoffAttempts tries.
    factory.setBackOff(new FixedBackOff(configuration.backoffTimeout, configuration.backoffAttempts))
    factory.setConnectionFactory(connectionFactory)
    factory.setDestinationResolver(destinationResolver)
    factory.setMessageConverter(jacksonJmsMessageConverter)
    // With transacted sessions, a message whose listener throws is rolled back and can be
    // redelivered instead of being acknowledged.
    factory.setSessionTransacted(true)
    factory.asInstanceOf[JmsListenerContainerFactory[DefaultMessageListenerContainer]]
  }

  @Bean
  def destinationResolver: DestinationResolver = (session, destinationName, _) => {
    // Only the configured task queue name maps to a queue; every other name becomes a topic.
    if (destinationName == configuration.name)
      session.createQueue(destinationName)
    else
      session.createTopic(destinationName)
  }

  @Bean
  def jacksonJmsMessageConverter: MessageConverter = {
    val converter = new MappingJackson2MessageConverter()
    converter.setTargetType(MessageType.TEXT)
    // Stores the type id in the _type property so the receiver can choose the class to deserialize
    // into.
    converter.setTypeIdPropertyName("_type")
    converter
  }
}
