/*
 * Builds a license CI counter from the license's per-type CI limits and seeds it with how many CIs
 * of each limited type the repository already holds. create turns the limit map's string keys into
 * Types, wraps them in a LicenseCiCounter, then counts the existing CIs before returning it.
 */
package com.torrotro.deployit.repository

import java.util.concurrent.atomic.AtomicInteger

import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.repository.sql.CiRepository
import com.torrotro.license.{License, LicenseCiCounter, LicenseProperty}
import com.torrotro.license.service.LicenseCiCounterFactory
import org.springframework.stereotype.Component

import scala.collection.JavaConverters.mapAsScalaMapConverter

@Component
class SqlLicenseCiCounterFactory(ciRepository: CiRepository) extends LicenseCiCounterFactory {

  override def create(license: License): LicenseCiCounter = {
    val restrictions = license.getMapValue(LicenseProperty.MAX_NUMBER_OF_CIS).asScala
      .map { case (typeString: String, n: Integer) => (Type.valueOf(typeString), n.toInt) }

    val counter = new LicenseCiCounter(restrictions.toMap)
    countRestrictedCisInRepo(ciRepository, counter)
    counter
  }

  def countRestrictedCisInRepo(ciRepository: CiRepository, counter: LicenseCiCounter): Unit = counter.allowedCiAmounts.keySet.foreach { t =>
    val criteria = new SearchParameters()
    criteria.setType(t)
    // Runs one count query per limited type, and stores the result as an AtomicInteger in the
    // counter's typeCounter so that later changes can be applied to it.
    counter.typeCounter.put(t, new AtomicInteger(ciRepository.count(criteria)))
  }
}
