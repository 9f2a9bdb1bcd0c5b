/*
 * Test-only Spring configuration that supplies a Mockito-mocked JmsTemplate, a queue-name resolver
 * returning a fixed name, and a Jackson JSON message converter, so JMS-dependent beans can be
 * wired without real sending.
 */
package com.torrotro.deployit.test.jms

import com.torrotro.xldeploy.jms.adapter.{ArchiveQueueNameResolver, ListenerMapper}
import org.scalatestplus.mockito.MockitoSugar
import org.springframework.context.annotation.{Bean, Configuration}
import org.springframework.jms.core.JmsTemplate
import org.springframework.jms.support.converter.{MappingJackson2MessageConverter, MessageConverter, MessageType}

@Configuration
class JmsMockTest extends MockitoSugar {

    /**
     * Calls on this mock are recorded and return defaults.
     */
    @Bean
    def mainJmsTemplate: JmsTemplate = mock[JmsTemplate]

    @Bean
    def archiveQueueNameResolver: ArchiveQueueNameResolver = new ArchiveQueueNameResolver {
        // Every caller gets this same constant name.
        override def getQueueName(): String = "queueName"
    }

    @Bean def jacksonJmsMessageConverter: MessageConverter = {
        val converter = new MappingJackson2MessageConverter
        // Payloads become JSON text messages built by ListenerMapper's mapper, with the type id
        // carried in the "_type" property.
        converter.setTargetType(MessageType.TEXT)
        converter.setTypeIdPropertyName("_type")
        converter.setObjectMapper(ListenerMapper.mapper)
        converter
    }
}
