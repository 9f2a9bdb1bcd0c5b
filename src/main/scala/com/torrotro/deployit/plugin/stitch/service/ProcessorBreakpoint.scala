/*
 * Wraps a processor's UUID in a value type with case-class equality.
 */
package com.torrotro.deployit.plugin.stitch.service

import java.util.UUID

case class ProcessorBreakpoint(processorId: UUID)
