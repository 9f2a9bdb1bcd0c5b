/*
 * Holds the rule processors and the macro processor lists keyed by name that a dry run collects.
 */
package com.torrotro.deployit.plugin.stitch.service

import com.torrotro.deployit.plugin.stitch.model.processor.{MacroProcessor, RuleProcessor}

case class DryRunProcessors(ruleProcessors: List[RuleProcessor] = List.empty, macroProcessors: Map[String, List[MacroProcessor]] = Map.empty)
