/*
 * Takes DefaultSCMTraceabilityService from a MainDatabase context on an embedded Derby database
 * and walks one record through insert, update, read and delete. insert gives an Option of the
 * generated key, and every later call goes through that key.
 */
package com.torrotro.deployit.service.coc

import com.torrotro.deployit.core.sql.MainDatabase
import com.torrotro.xlplatform.coc.dto.SCMTraceabilityData
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class SCMTraceabilityServiceTest {
  @Test def storesUpdatesAndDeletesATraceabilityRecordUnderItsGeneratedKey(): Unit = {
    val service = MainDatabase.context(MainDatabase.derby("scm"), classOf[DefaultSCMTraceabilityService]).getBean(classOf[DefaultSCMTraceabilityService])
    val date = new DateTime(2020, 1, 2, 3, 4)
    val id = service.insert(new SCMTraceabilityData("git", "abc", "jdoe", date, "first", "origin", "a.yaml")).get
    // The update replaces commit and message in place, under the same key.
    service.update(id, new SCMTraceabilityData("git", "def", "jdoe", date, "second", "origin", "a.yaml"))
    val read = service.getById(id).get
    // Dates are compared as epoch milliseconds, so only the instant has to survive the round trip
    // through the database.
    assertEquals(("def", "second", date.getMillis), (read.getCommit, read.getMessage, read.getDate.getMillis))
    service.delete(id)
    // Once the record is deleted, getById gives None rather than throwing.
    assertEquals(None, service.getById(id))
  }
}
