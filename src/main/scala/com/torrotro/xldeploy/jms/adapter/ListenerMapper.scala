package com.torrotro.xldeploy.jms.adapter

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.scala.DefaultScalaModule

/** The JSON mapper of JMS message payloads (Scala case classes and collections included). */
object ListenerMapper {
  val mapper: ObjectMapper = new ObjectMapper().registerModule(DefaultScalaModule)
}
