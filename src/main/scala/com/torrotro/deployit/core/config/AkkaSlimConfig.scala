package com.torrotro.deployit.core.config

import java.util

import scala.beans.BeanProperty

/** The few akka settings kept in deploy-server.yaml: akka.io.dns.resolver, akka.loggers and akka.loglevel. */
class AkkaSlimConfig {
  @BeanProperty var io: AkkaIo = new AkkaIo
  @BeanProperty var loggers: util.List[String] = util.List.of()
  @BeanProperty var loglevel: String = ""
}

class AkkaIo {
  @BeanProperty var dns: AkkaDns = new AkkaDns
}

class AkkaDns {
  @BeanProperty var resolver: String = ""
}
