/*
 * Adds a read-through cache in front of the two protected lookups of DefaultMacroService, so the
 * inherited getMacro, getMacroProcessors and getMacroExternalFilesList reach the repositories only
 * on a cache miss. Each override asks the cache service first. On a miss it calls the parent
 * lookup, stores that result through the matching add method, and returns whatever the add method
 * returns.
 */
package com.torrotro.deployit.plugin.stitch.service

import java.util.UUID

import com.torrotro.deployit.plugin.stitch.dao._
import com.torrotro.deployit.plugin.stitch.dao.jpa.MacroRepository
import com.torrotro.deployit.plugin.stitch.dao.jpa.configuration.TransactionalStitchService
import com.torrotro.deployit.plugin.stitch.dao.jpa.processor.MacroProcessorRepository
import com.torrotro.deployit.plugin.stitch.model.Processor
import com.torrotro.deployit.plugin.stitch.model.specification.Macro
import com.torrotro.deployit.security.sql.CiResolver
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service @TransactionalStitchService @Autowired
class CachedMacroService(
  repository: MacroRepository,
  macroProcessorRepository: MacroProcessorRepository,
  sourceSyncStateRepository: SourceSyncStateRepository,
  ciResolver: CiResolver,
  macroCacheService: CacheService
) extends DefaultMacroService(repository, macroProcessorRepository, sourceSyncStateRepository, ciResolver) {
  override protected def getMacroByNamespaceAndName(namespace: String, name: String): Option[Macro] = {
    // orElse is by-name, so the repository query and the cache write run only when fetchMacro
    // gives None.
    macroCacheService.fetchMacro((namespace, name)).orElse {
      val theMacro = super.getMacroByNamespaceAndName(namespace, name)
      macroCacheService.addMacro((namespace, name), theMacro)
    }
  }

  override protected def getMacroProcessorsByMacroId(macroId: UUID): List[Processor] = {
    // Same pattern as the macro lookup, keyed by macro id alone.
    macroCacheService.fetchMacroProcessors(macroId).getOrElse {
      val macroProcessors = super.getMacroProcessorsByMacroId(macroId)
      macroCacheService.addMacroProcessors(macroId, macroProcessors)
    }
  }

}
