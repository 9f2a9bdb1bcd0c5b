/*
 * Turns a mixed list into external-file views, keeping in order only ProcessorParameter elements
 * whose fileContent is present and skipping all other elements.
 */
package com.torrotro.deployit.plugin.stitch.service.util

import com.torrotro.deployit.core.rest.view.ExternalFilesView
import com.torrotro.deployit.plugin.stitch.model.parameter.ProcessorParameter

object ProcessorParameterUtils {

  def toExternalFilesView[V](elements: List[V]): List[ExternalFilesView] = {
    elements.flatMap {
      case p: ProcessorParameter => p.fileContent match {
        case Some(f) => Some(new ExternalFilesView(p.id, p.name, p.value, f))
        case None => None
      }
      case _ => None
    }
  }
}
