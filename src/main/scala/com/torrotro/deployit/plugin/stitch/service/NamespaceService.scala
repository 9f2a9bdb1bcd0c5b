/*
 * Declares a paged, ordered listing of namespaces, optionally narrowed by a name pattern.
 */
package com.torrotro.deployit.plugin.stitch.service

import com.torrotro.deployit.core.rest.view.{NamespaceListItemView, PageableView}
import com.torrotro.deployit.engine.api.dto.{Ordering, Paging}

trait NamespaceService {

  def list(namePattern: Option[String], paging: Paging, order: Ordering): PageableView[NamespaceListItemView]

}
