package ai.digital.configuration.central.deploy.converter

import java.util.concurrent.TimeUnit.NANOSECONDS

import scala.concurrent.duration.FiniteDuration

/** Reads a HOCON duration such as "30 seconds" or "1000ms" into a Scala duration. */
object HoconDurationConverter {
  def convert(duration: String): FiniteDuration =
    FiniteDuration(com.torrotro.deployit.converter.HoconDurationConverter.convert(duration, NANOSECONDS), NANOSECONDS).toCoarsest
}
