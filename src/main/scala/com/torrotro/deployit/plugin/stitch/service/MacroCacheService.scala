/*
 * Keeps two bounded in-memory caches behind the CacheService interface: macros keyed by a pair of
 * strings, and processor lists keyed by UUID. Entry limits, initial capacity and load factor are
 * read from configuration once, when the service is constructed. Each cache is an access-ordered
 * LinkedHashMap that drops its least recently used entry once an insert pushes it past its limit.
 * It is wrapped in a synchronized map and exposed as a Scala mutable Map.
 */
package com.torrotro.deployit.plugin.stitch.service

import java.util
import java.util.{Collections, UUID}

import com.torrotro.deployit.plugin.stitch.configuration.XldConfigWithFallback
import com.torrotro.deployit.plugin.stitch.model.Processor
import com.torrotro.deployit.plugin.stitch.model.specification.Macro
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

import scala.collection.mutable
import scala.jdk.CollectionConverters._

trait CacheService {

  def fetchMacro(macroKey: (String, String)): Option[Macro]

  def addMacro(macroKey: (String, String), theMacro: Option[Macro]): Option[Macro]

  def removeMacro(macroKey: (String, String)): Unit

  def fetchMacroProcessors(key: UUID): Option[List[Processor]]

  def addMacroProcessors(key: UUID, macroProcessors: List[Processor]): List[Processor]

  def removeMacroProcessors(key: UUID): Unit
}

@Component
@Autowired
class MacroCacheService(xldConfigWithFallback: XldConfigWithFallback) extends CacheService {

  private val macrosMaxEntries: Int = xldConfigWithFallback.xldConfig.getInt("xl.stitch.cache.macros")
  private val macroProcessorsMaxEntries: Int = xldConfigWithFallback.xldConfig.getInt("xl.stitch.cache.macroProcessors")
  private val initialCapacity: Int = xldConfigWithFallback.xldConfig.getInt("xl.stitch.cache.initialCapacity")
  private val loadFactor: Float = xldConfigWithFallback.xldConfig.getDouble("xl.stitch.cache.loadFactor").toFloat

  private val macroCache = LRUCache[(String, String), Macro](macrosMaxEntries, initialCapacity, loadFactor)
  private val macroProcessorsCache = LRUCache[UUID, List[Processor]](macroProcessorsMaxEntries, initialCapacity, loadFactor)

  override def fetchMacro(macroKey: (String, String)): Option[Macro] = {
    macroCache.get(macroKey)
  }

  /**
   * Stores only a present macro; None leaves any existing entry as it is, and the argument is
   * returned either way, so a lookup result can be passed straight through.
   */
  override def addMacro(macroKey: (String, String), theMacro: Option[Macro]): Option[Macro] = {
    theMacro map (m => macroCache += (macroKey -> m))
    theMacro
  }

  override def removeMacro(macroKey: (String, String)): Unit = {
    macroCache.remove(macroKey)
  }

  override def fetchMacroProcessors(key: UUID): Option[List[Processor]] = {
    macroProcessorsCache.get(key)
  }

  override def addMacroProcessors(key: UUID, macroProcessors: List[Processor]): List[Processor] = {
    macroProcessorsCache += (key -> macroProcessors)
    macroProcessors
  }

  override def removeMacroProcessors(key: UUID): Unit = {
    macroProcessorsCache.remove(key)
  }
}

// Access-ordered map, so the least recently used entry is evicted once maxEntries is exceeded
class LRUCache[K, V](maxEntries: Int, initialCapacity: Int, loadFactor: Float)
  extends util.LinkedHashMap[K, V](initialCapacity, loadFactor, true) {
  /**
   * LinkedHashMap calls this after each insert. With maxEntries 2, adding a third key gives size
   * 3, so the least recently read or written entry is removed.
   */
  override def removeEldestEntry(eldest: java.util.Map.Entry[K, V]): Boolean = size > maxEntries
}

object LRUCache {
  def apply[K, V](maxEntries: Int, initialCapacity: Int, loadFactor: Float): mutable.Map[K, V] = {
    // The synchronized wrapper serialises each single call, which matters because even a get
    // reorders an access-ordered map.
    Collections.synchronizedMap[K, V](new LRUCache[K, V](maxEntries, initialCapacity, loadFactor)).asScala
  }
}
