package com.torrotro.xldeploy.jms.adapter

/** Names the JMS queue finished tasks are sent to for archiving. */
trait ArchiveQueueNameResolver {
  def getQueueName(): String
}
