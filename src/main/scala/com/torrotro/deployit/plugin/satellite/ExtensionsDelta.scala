package com.torrotro.deployit.plugin.satellite

import akka.actor.ActorSystem
import akka.pattern.ask
import akka.util.Timeout
import com.torrotro.deployit.engine.tasker.satellite.ActorLocator
import com.torrotro.deployit.plugin.satellite.extension.FileSystemExtensionsLocator
import com.torrotro.satellite.protocol.Paths

import scala.concurrent.Await

/** The extension folders whose content differs between the server and a satellite (or that only one of them has). */
case class ExtensionsDelta(folders: Set[String]) {
  def empty: Boolean = folders.isEmpty
}

object ExtensionsDelta {
  val ChecksumsRequest = "checksums"

  /** Compares the server's extension folders with those the satellite's extensions actor names; fails when it does not answer in time. */
  def calculateExtensionsDelta(locator: FileSystemExtensionsLocator.type)(implicit actorLocator: ActorLocator, timeout: Timeout, system: ActorSystem): ExtensionsDelta = {
    val answer = Await.result(actorLocator.locate(Paths.extensions) ? ChecksumsRequest, timeout.duration).asInstanceOf[String]
    val theirs = answer.linesIterator.map(_.trim).filter(_.nonEmpty).map(_.split("\\s+", 2)).map(l => l(0) -> l.drop(1).mkString).toMap
    val ours = locator.checksums
    ExtensionsDelta((ours.keySet ++ theirs.keySet).filter(f => ours.get(f) != theirs.get(f)))
  }
}
