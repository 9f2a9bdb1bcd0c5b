/*
 * Checks parsing and validation of the query DTOs. `Ordering` reads "field" or "field:direction",
 * defaults to ascending, and rejects unknown directions and fields outside an allowed set.
 * `Paging.ALL` and limited pages counted from 1 validate, while page 0 is refused.
 */
package com.torrotro.deployit.engine.api

import com.torrotro.deployit.engine.api.dto.{Ordering, Paging}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class QueryFormTest {

  @Test def orderingReadsFieldAndDirection(): Unit = {
    val desc = new Ordering("startDate:DESC")
    assertEquals("startDate", desc.field)
    assertFalse(desc.isAscending)
    assertTrue(new Ordering("owner").isAscending)
    // "up" is neither direction, so the constructor throws rather than falling back to ascending.
    assertThrows(classOf[IllegalArgumentException], () => new Ordering("owner:up"))
  }

  @Test def orderingOnlyOnAllowedFields(): Unit = {
    val allowed = Set("id", "owner").asJava
    // The lower-case "asc" passes while "DESC" above is upper case, so the direction is read
    // without regard to case.
    new Ordering("owner:asc").validate(allowed)
    assertThrows(classOf[IllegalArgumentException], () => new Ordering("password:asc").validate(allowed))
  }

  @Test def limitedPageStartsAtOne(): Unit = {
    Paging.ALL.validate()
    new Paging(1, 10).validate()
    // A limited page 0 is refused, so limited pages are numbered from 1.
    assertThrows(classOf[IllegalArgumentException], () => new Paging(0, 10).validate())
  }
}
