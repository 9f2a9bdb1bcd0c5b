/*
 * Creates a new Artemis connection factory on each call, using the address, username and password
 * from EmbeddedBrokerConfig.
 */
package com.torrotro.xldeploy.jms.adapter

import com.torrotro.xldeploy.jms.broker.EmbeddedBrokerConfig
import org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory

import javax.jms.ConnectionFactory

object EmbeddedBrokerConnectionFactory {
  def initialize(): ConnectionFactory = {
    val cf = new ActiveMQConnectionFactory(EmbeddedBrokerConfig.address)
    cf.setUser(EmbeddedBrokerConfig.username).setPassword(EmbeddedBrokerConfig.password)

    cf
  }
}
