package com.torrotro.satellite.protocol

/** The paths of the actors with which a satellite answers the server. */
object Paths {
  /** Answers an Identify while the satellite runs. */
  val info = "/user/info"
  /** Answers ExtensionsDelta.ChecksumsRequest with a "<folder> <checksum>" line for each of its extension folders that has files. */
  val extensions = "/user/extensions"
}
