/*
 * Serves satellite status and the hosts attached to a satellite. getInfo reads the satellite item,
 * asks a new SatelliteInfoChecker actor for the satellite's info and blocks for the answer. It
 * turns a failed ask into an empty SatelliteInfo, then adds the plugin-sync flag from
 * arePluginsSynced. listHosts and countHosts check READ permission on the satellite id and
 * delegate to the SQL satellite service.
 */
package com.torrotro.deployit.core.rest.api

import akka.actor.ActorSystem

import javax.ws.rs.core.Context
import java.util

import akka.pattern.ask
import com.torrotro.xlplatform.settings.CommonSettings
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource
import com.torrotro.deployit.engine.api.SatelliteService
import com.torrotro.deployit.engine.api.dto.{ConfigurationItemId, Ordering, Paging, SatelliteInfo}
import com.torrotro.deployit.engine.tasker.satellite.ActorLocator
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.plugin.satellite.SatelliteInfoChecker.Get
import com.torrotro.deployit.plugin.satellite.extension.FileSystemExtensionsLocator
import com.torrotro.deployit.plugin.satellite.{ExtensionsDelta, SatelliteCommunicatorSystem, SatelliteInfoChecker}
import com.torrotro.deployit.repository.{RepositoryService, SqlSatelliteService}
import com.torrotro.deployit.security.permission.PlatformPermissions
import com.torrotro.satellite.protocol.Paths.info
import com.torrotro.xlplatform.satellite.Satellite
import grizzled.slf4j.Logging
import org.jboss.resteasy.spi.HttpResponse
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Controller

import scala.concurrent.duration.{DoubleMult, FiniteDuration}
import scala.concurrent.{Await, Future}

@Controller
class SatelliteResource @Autowired()(repositoryService: RepositoryService, sqlSatelliteService: SqlSatelliteService) extends AbstractSecuredResource with SatelliteService with Logging {

  /**
   * The JAX-RS container injects this response, and listHosts writes the total-count header to it.
   */
  @Context
  val response: HttpResponse = null

  /**
   * The implicit actor system and its dispatcher are used by the ask pattern and by recover in
   * getInfo.
   */
  implicit val actorSystem: ActorSystem = SatelliteCommunicatorSystem.actorSystem
  implicit val dispatcher = actorSystem.dispatcher

  /**
   * Reads the satellite info timeout from the common settings of the given actor system.
   */
  def defaultPingTimeout(satelliteCommunicatorSystem: ActorSystem): FiniteDuration = CommonSettings(satelliteCommunicatorSystem).satellite.infoTimeout.duration

  def getInfo(ciId: String): SatelliteInfo = {

    implicit val timeout = new akka.util.Timeout(defaultPingTimeout(actorSystem))

    val ci = repositoryService.read[ConfigurationItem](ciId)
    // An item that is not an xl.Satellite yields null rather than an error.
    if (!ci.getType.instanceOf(Type.valueOf("xl.Satellite"))) return null
    val satellite = ci.asInstanceOf[Satellite]
    implicit val actorLocator = ActorLocator(satellite)

    val checker = SatelliteCommunicatorSystem.actorSystem.actorOf(SatelliteInfoChecker.props(satellite.getAddress))
    // recover replaces any failure, including an ask timeout, with a blank SatelliteInfo, so the
    // await below receives a value instead of the failure.
    val future: Future[SatelliteInfo] = (checker ? Get(actorLocator.locate(com.torrotro.satellite.protocol.Paths.info))).recover {
      case f =>
        logger.debug(s"Operation failed on satellite ${satellite.getAddress} (${f.getMessage})")
        new SatelliteInfo()
    }.asInstanceOf[Future[SatelliteInfo]]

    // The wait is 1.5 times the ask timeout, so the ask times out first and is recovered. For
    // example, with a 10 s timeout the ask fails at 10 s and the wait allows up to 15 s.
    var satelliteInfo: SatelliteInfo = Await.result(future, 1.5 * defaultPingTimeout(actorSystem))

    // The flag is set only when the sync check returned Some and the satellite reported itself
    // available; otherwise it is left unchanged.
    arePluginsSynced(ci.getId) match {
      case pluginSync: Some[Boolean] => if (satelliteInfo.isAvailable) satelliteInfo.setPluginsSynced(pluginSync.value)
      case _ =>
    }

    // The requested id is set on every result, including the blank one from recover.
    satelliteInfo.setSatelliteId(ciId: String)
    satelliteInfo
  }

  /**
   * Returns None for a non-satellite item or when the delta calculation throws; otherwise returns
   * Some of the delta's empty value.
   */
  private def arePluginsSynced(ciId: String): Option[Boolean] = {
    implicit val timeout = new akka.util.Timeout(defaultPingTimeout(actorSystem))

    val ci = repositoryService.read[ConfigurationItem](ciId)
    if (!ci.getType.instanceOf(Type.valueOf("xl.Satellite"))) return None
    val satellite = ci.asInstanceOf[Satellite]
    implicit val actorLocator = ActorLocator(satellite)

    try {
      val deltas = ExtensionsDelta.calculateExtensionsDelta(FileSystemExtensionsLocator)
      Some(deltas.empty)
    } catch {
      case e: Exception => Option.empty
    }
  }

  /**
   * The total count uses the same id and name filter as the listing and is written as a header
   * before the page is fetched.
   */
  override def listHosts(ciId: String, name: String, paging: Paging, order: Ordering): util.List[ConfigurationItemId] = {
    checkPermission(PlatformPermissions.READ, ciId)
    val totalCount = countHosts(ciId, name)
    response.getOutputHeaders.putSingle(Paging.X_TOTAL_COUNT_HEADER, totalCount)
    sqlSatelliteService.listHosts(ciId, name, paging, order)
  }

  override def countHosts(ciId: String, name: String): Integer = {
    checkPermission(PlatformPermissions.READ, ciId)
    sqlSatelliteService.countHosts(ciId, name)
  }

}
