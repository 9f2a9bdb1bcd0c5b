/*
 * Hands one definition to AsCodeInterpretationService and then builds the response from the spec
 * alone: a CI spec yields its CI ids as changes, and any other spec yields an empty change list.
 */
package com.torrotro.deployit.ascode.service

import com.torrotro.ascode.service.spec.InterpreterContext
import com.torrotro.ascode.yaml.dto.AsCodeResponse
import com.torrotro.ascode.yaml.model.CiSpecSupport
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

/** Applies a definition: its CIs are created, and the response lists their ids. */
@Service
class DefinitionInterpreterService @Autowired()(interpretationService: AsCodeInterpretationService) {
  def interpret(context: InterpreterContext): AsCodeResponse = {
    interpretationService.interpret(List(context.definition))
    val created = context.definition.spec match {
      // Sorting makes the response independent of map order; for example, keys b and a are
      // reported as List(a, b).
      case s: CiSpecSupport => s.ciMap.keys.toList.sorted
      case _ => Nil
    }
    AsCodeResponse(Some(AsCodeResponse.Changes(created)), None)
  }
}
