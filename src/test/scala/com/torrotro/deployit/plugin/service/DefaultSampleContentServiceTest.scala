/*
 * Passes 2 MiB of zeros whose stream reports available() as 0, with 1 as the service's fourth
 * constructor argument. It expects ContentTooLargeException, so the size has to be found without
 * relying on available().
 */
package com.torrotro.deployit.plugin.service

import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class DefaultSampleContentServiceTest {
  @Test def rejectsOversizedContentWhoseStreamReportsNothingAvailable(): Unit = {
    val service = new DefaultSampleContentService(null, null, null, 1, null)
    val body = new java.io.ByteArrayInputStream(new Array[Byte](2 * 1024 * 1024)) { override def available(): Int = 0 }
    assertThrows(classOf[ContentTooLargeException], () => service.validateAndTransformCustomContent(body)(null))
  }
}
