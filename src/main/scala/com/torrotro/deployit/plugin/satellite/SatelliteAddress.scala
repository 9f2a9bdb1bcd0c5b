/*
 * Copies a Satellite's name, address and protocol port into an immutable value whose string form
 * leaves out the name.
 */
package com.torrotro.deployit.plugin.satellite

import com.torrotro.xlplatform.satellite.Satellite

object SatelliteAddress {
  def apply(satellite: Satellite): SatelliteAddress =
    new SatelliteAddress(
      name = satellite.getName(),
      hostname = satellite.getAddress(),
      protocolPort = satellite.getProtocolPort()
    )
}

case class SatelliteAddress(name: String, hostname: String, protocolPort: Int) {
  /**
   * Renders as hostname:port, for example host1:7000 for port 7000.
   */
  override def toString = hostname + ":" + protocolPort
}
