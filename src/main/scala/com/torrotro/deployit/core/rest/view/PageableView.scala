/*
 * Wraps one Spring Data page of models as a page of views, keeping the page's has-next flag and
 * total count.
 */
package com.torrotro.deployit.core.rest.view

import java.util.{List => JList}

import org.springframework.data.domain.Page

case class PageableView[View](items: List[View], hasNext:Boolean, totalCount: Long)

object PageableView {
  /**
   * totalCount is the page's total element count across all pages, not this page's size.
   */
  def of[Model, View](transformer: JList[Model] => List[View], page: Page[Model]): PageableView[View] =
    PageableView(transformer(page.getContent), page.hasNext, page.getTotalElements)
}
