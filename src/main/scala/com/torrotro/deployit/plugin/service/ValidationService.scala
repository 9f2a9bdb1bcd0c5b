/*
 * Declares validation of activators and patch entries against document content; None or an empty
 * list means everything is valid.
 */
package com.torrotro.deployit.plugin.service

import com.torrotro.deployit.model.{Activator, InvalidActivator, InvalidActivators, InvalidPatchEntry, PatchEntry}

trait ValidationService {

  def validateActivator(content: String, activator: Activator)
                       (implicit patchFormatSupport: PatchFormatSupport): Option[InvalidActivator]
  /**
   * Returns one entry for each failing activator, carrying that activator's position in the list.
   */
  def validateActivators(content: String, activators: List[Activator])
                        (implicit patchFormatSupport: PatchFormatSupport): List[InvalidActivators]
  def validatePatchEntry(content: String, patchEntry: PatchEntry)
                        (implicit patchFormatSupport: PatchFormatSupport): Option[InvalidPatchEntry]
}
