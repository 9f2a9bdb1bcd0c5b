/*
 * Holds a Processor together with a ProcessorHandler as one immutable value compared by its two
 * fields.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.pipeline

import com.torrotro.deployit.plugin.stitch.model.Processor
import com.torrotro.deployit.plugin.stitch.service.engine.processor.handler.ProcessorHandler

case class Sink(processor: Processor, handler: ProcessorHandler)
