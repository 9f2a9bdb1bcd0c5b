/*
 * Maps Namespace entities to id-and-name list items, one at a time, from a Java list, or from a
 * Spring Data page wrapped as a PageableView.
 */
package com.torrotro.deployit.core.rest.view

import java.util.UUID

import com.torrotro.deployit.plugin.stitch.model.Namespace
import org.springframework.data.domain.Page

import scala.collection.JavaConverters._
import scala.language.implicitConversions

case class NamespaceListItemView(id: UUID, name: String)

object NamespaceListItemView {
  /**
   * Passes the single-namespace conversion below to PageableView.of along with the page.
   */
  implicit def page2PageableView(page: Page[Namespace]): PageableView[NamespaceListItemView] =
    PageableView.of[Namespace, NamespaceListItemView](namespace2NamespaceListItemView, page)

  implicit def namespace2NamespaceListItemView(namespace: Namespace): NamespaceListItemView =
    new NamespaceListItemView(
      id = namespace.id,
      name = namespace.name
    )

  /**
   * Overload for Java lists: each element goes through the single-namespace conversion, and the
   * results are copied into an immutable Scala List.
   */
  implicit def namespace2NamespaceListItemView(namespaces: java.util.List[Namespace]): List[NamespaceListItemView] =
    namespaces.asScala.map(namespace2NamespaceListItemView).toList

}
