/*
 * Copies configuration items from a JCR repository into SQL tables, and can separately check CI
 * name and id lengths beforehand. migrate first runs createCiRecords over every CI, which stores
 * each JCR node identifier against its new SQL key in ids. A second pass then sets permissions,
 * parent links, artifacts and properties, all of which look up those keys. withAllCis pages
 * through the CI query in batches, giving each batch its own transaction that is rolled back, and
 * the error rethrown, on the first failing node. Properties go through a descriptor-driven
 * migrator for known types or a raw JCR-type migrator for unknown ones.
 */
package com.torrotro.deployit.migration

import com.torrotro.deployit.event.{ EventBusHolder, ShutdownEvent }
import com.torrotro.deployit.plugin.api.reflect.PropertyKind._
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.checks.Checks.IncorrectArgumentException
import com.torrotro.deployit.repository.core.Securable
import com.torrotro.deployit.repository.sql.artifacts.ArtifactRepository
import com.torrotro.deployit.repository.sql.base.{ CiPKType, pathToId }
import com.torrotro.deployit.repository.sql.commands.CiLengthValidation
import com.torrotro.deployit.repository.sql.properties.{ InsertCiPropertiesRepository, PropertyInserter }
import com.torrotro.deployit.security._
import com.torrotro.deployit.jcr.{ JcrTemplate, JcrUtils }
import com.torrotro.deployit.upgrade.UpgradeRejectedException
import grizzled.slf4j.Logging
import javax.jcr.{Node, Property, Session, Value}

import org.joda.time.DateTime
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.support.DefaultTransactionDefinition

import scala.collection.convert.ImplicitConversionsToJava._

object CiJcrToSqlMigrator {

  private def getCiType(node: Node): String = {
    node.getProperty("$configuration.item.type").getString
  }

  /**
   * Returns null when the property is absent, and that null is passed straight into the SQL
   * insert.
   */
  private def readStringProperty(node: Node, propertyName: String): String = {
    if (node.hasProperty(propertyName)) node.getProperty(propertyName).getString else null
  }

  private def readDateProperty(node: Node, propertyName: String): DateTime = {
    if (node.hasProperty(propertyName)) {
      new DateTime(node.getProperty(propertyName).getDate.getTime)
    } else null
  }
}
class CiJcrToSqlMigrator(
    val jcrTemplate: JcrTemplate,
    val permissionEditor: PermissionEditor,
    val migrationRepository: MigrationRepository,
    val artifactRepository: ArtifactRepository,
    val artifactsMigrationInterceptor: ArtifactsMigrationInterceptor,
    val transactionManager: PlatformTransactionManager,
    batchSize: Int
) extends Logging with CiLengthValidation {

  import CiJcrToSqlMigrator._

  /**
   * Maps each JCR node identifier to its SQL primary key; only createCiRecords fills it. Lookups
   * elsewhere use apply, so an identifier that was never recorded throws NoSuchElementException,
   * which fails the batch.
   */
  private val ids = collection.mutable.Map[String, CiPKType]()

  private val jcrRoleService = new JcrRoleService(jcrTemplate)
  private val jcrPermissionEditor = new JcrPermissionEditor(jcrTemplate, jcrRoleService)

  /**
   * A Scala regex used as a pattern only matches the whole string: "dataStore:abc" captures "abc",
   * and the memory form must start with "0x".
   */
  private val dataStoreRegex = "dataStore:(.*)".r
  private val memoryRegex = "0x.*".r

  /**
   * The first too-long name or id logs the error, publishes a shutdown event and throws.
   * withAllCis then rolls back that batch and stops.
   */
  private[migration] def validateCiLengths(): Unit = {
    withAllCis("CI validation") { node =>
      try {
        validateCiNameAndIdLengths(pathToId(node.getPath))
      } catch {
        case e: IncorrectArgumentException =>
          logger.error(e.getMessage)
          EventBusHolder.publish(new ShutdownEvent())
          throw new UpgradeRejectedException("Please contact the Example Software support team (https://support.examplesoftware.example/hc/en-us/requests/new), shutting down.")
      }
    }
  }

  /**
   * createCiRecords must cover all CIs before the second pass. Parents and referenced CIs can
   * appear later in the query order, yet their keys are needed in ids.
   */
  private[migration] def migrate(): Unit = {
    artifactsMigrationInterceptor.before()
    createCiRecords()
    withAllCis("process properties") { node =>
      setLocalPermissions(node)
      updateParentReferences(node)
      migrateArtifact(node)
      insertProperties(node)
    }
    artifactsMigrationInterceptor.after()
  }

  private[migration] def createCiRecords(): Unit = {
    withAllCis("create CI records"){ node =>
      logger.trace(s"Creating record for ${node.getPath}.")
      val pk = migrationRepository.insert(getCiType(node),
        node.getName,
        readStringProperty(node, "$token"),
        readDateProperty(node, "$createdAt"),
        readStringProperty(node, "$createdBy"),
        readDateProperty(node, "$lastModified"),
        readStringProperty(node, "$creatingUser"),
        node.getPath
      )
      // Keyed by identifier because JCR reference values and parent lookups resolve through node
      // identifiers.
      ids.put(node.getIdentifier, pk)
    }
  }

  /**
   * Only CIs whose type is a Securable subtype carry permissions. From each permission set,
   * whatever isApplicableTo returns for this id is removed before the map is written under the
   * path-derived id.
   */
  private def setLocalPermissions(node: Node) = {
    val t = Type.valueOf(getCiType(node))
    if (t.isSubTypeOf(Type.valueOf(classOf[Securable]))) {
      val path = node.getPath
      val id = pathToId(path)
      val permissions = jcrPermissionEditor.readPermissions(path)
      permissions.values().forEach { perms =>
        val notApplicable = Permissions.isApplicableTo(perms, id)
        if (perms.removeAll(notApplicable)) {
          logger.debug(s"Removing invalid permissions on $id: removed=$notApplicable, retained=$perms.")
        }
      }
      permissionEditor.editPermissions(id, permissions)
    }
  }

  private[migration] def updateParentReferences(node: Node): Unit = {
    val parent = node.getParent
    // A top-level CI (parent "/") keeps no parent reference.
    if (parent != null && parent.getPath != "/") {
      migrationRepository.updateParent(ids(node.getIdentifier), ids(parent.getIdentifier))
    }
  }

  /**
   * A node with $data must also have $filename. A binary whose text matches neither regex throws
   * MatchError and rolls the batch back.
   */
  private[migration] def migrateArtifact(node: Node): Unit = {
    if (node.hasProperty("$data")) {
      val filename = node.getProperty("$filename").getString
      val binary = node.getProperty("$data").getBinary
      binary.toString match {
        // Data-store binaries are linked to existing stored content by checksum instead of being
        // copied.
        case dataStoreRegex(identifier) =>
          artifactRepository.insert(ids(node.getIdentifier), filename,
            artifactRepository.refFromChecksum(identifier))
        case memoryRegex() =>
          artifactRepository.store(ids(node.getIdentifier), filename, binary.getStream)
      }
      if (node.hasProperty("fileUri")) {
        val originalFileUri = node.getProperty("fileUri").getString
        // Only the scheme prefix changes, e.g. "jcr:x/y" becomes "internal:x/y".
        if(originalFileUri.startsWith("jcr:")) {
          node.setProperty("fileUri", originalFileUri.replaceFirst("jcr", "internal"))
        }
      }
    }
  }

  private[migration] def insertProperties(node: Node) = {
    val t = Type.valueOf(getCiType(node))
    // t.exists() chooses the path: known types are read through their property descriptors, and
    // unknown ones through the node's raw JCR property types.
    val migrator = if (t.exists()) {
      logger.trace(s"Migrating properties for CI '${node.getPath}' of type '$t'.")
      new KnownTypePropertiesMigrator(t, node)
    } else {
      logger.debug(s"Found unknown type: '$t' for '${node.getPath}'. Attempting to migrate.")
      new UnknownTypePropertiesMigrator(node)
    }
    migrator.migrate()
  }

  private def withAllCis(phase: String)(block: Node => Unit): Unit = {

    // This count only feeds the log messages and totalBatches; the loop below ends when a page
    // comes back empty.
    val count = jcrTemplate.execute { session =>
      val query = session.getWorkspace.getQueryManager.createQuery(
          "SELECT ci.* FROM [deployit:configurationItem] AS ci order by [jcr:id]", "JCR-SQL2")
      query.execute().getRows.getSize
    }

    logger.info(s"Running migration phase: $phase on $count nodes in batches of $batchSize.")

    // an offset of -1 marks that no nodes are left
    var offset = 0
    var batches = 0
    // Ceiling division, e.g. 250 nodes in batches of 100 gives (250 + 99) / 100 = 3. A batchSize
    // of 0 throws ArithmeticException here.
    val totalBatches = (count + batchSize - 1) / batchSize

    // Each page re-runs the query in a new session, ordered by jcr:id so consecutive offsets (0,
    // 100, 200, …) don't overlap. An empty page sets offset to -1.
    while(offset > -1) {
      jcrTemplate.execute { session: Session =>
        val query = session.getWorkspace.getQueryManager.createQuery(
          "SELECT ci.* FROM [deployit:configurationItem] AS ci order by [jcr:id]", "JCR-SQL2")
        query.setLimit(batchSize)
        query.setOffset(offset)
        val result = query.execute()

        val nodes = result.getNodes
        logger.debug(s"Processing batch of ${nodes.getSize}.")
        if (nodes.hasNext) {
          // One transaction per batch, so committed batches stay committed if a later batch fails.
          val transactionStatus = transactionManager.getTransaction(new DefaultTransactionDefinition())
          try {
            nodes.forEachRemaining{ n: Any =>
              val node = n.asInstanceOf[Node]
              try {
                block(node)
              } catch {
                case e: Throwable =>
                  logger.error(s"Error while migrating node ${node.getPath}.", e)
                  transactionStatus.setRollbackOnly()
                  throw e
              }
            }
          } finally {
            // Commits unless a node failed. The rethrown exception then escapes the while loop, so
            // no further batches run.
            if (transactionStatus.isRollbackOnly) transactionManager.rollback(transactionStatus) else transactionManager.commit(transactionStatus)
          }
          offset += batchSize
          batches += 1
          logger.info(s"Completed batch $batches / total: $totalBatches.")
        } else {
          offset = -1
        }
      }
    }

  }

  /**
   * Hands the type and the CI's key to PropertyInserter, with migrationRepository as the
   * repository that receives the inserts.
   */
  class KnownTypePropertiesMigrator(val t: Type, override val node: Node) extends PropertiesMigrator(node) with PropertyInserter {
    override def ciPropertiesRepository: InsertCiPropertiesRepository = migrationRepository

    override def migrate(): Unit = {
      insertProperties(t, ids(node.getIdentifier))
    }
  }

  abstract class PropertiesMigrator(val node: Node) {

    /**
     * Gives None when the node lacks the property, otherwise converts it by the descriptor's kind.
     * INTEGER is boxed as Long, and CI references become SQL keys through ids. A kind not listed
     * throws MatchError.
     */
    protected def getValue(pd: com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor): Option[Any] = {
      val propertyName = pd.getName
      val propertyKind = pd.getKind
      if (node.hasProperty(propertyName)) {
        for {prop <- Some(node.getProperty(propertyName))} yield {
          propertyKind match {
            case BOOLEAN => prop.getBoolean
            case DATE => prop.getDate
            case ENUM | STRING => prop.getString
            case INTEGER => java.lang.Long.valueOf(prop.getLong)
            case CI => ids(prop.getString)
            case LIST_OF_CI => getIdListValue(prop)
            case SET_OF_CI => getIdSetValue(prop)
            case LIST_OF_STRING => getListValue(prop)
            case SET_OF_STRING => getSetValue(prop)
            case MAP_STRING_STRING => getMapValue(prop)
          }
        }
      } else None
    }

    protected def getListValue(property: Property): java.util.List[String] = {
      getSeq(property).map(_.getString)
    }

    protected def getIdListValue(property: Property): java.util.List[CiPKType] = getSeq(property).map(_.getString).map(ids)

    /**
     * A single-valued property is wrapped as a one-element sequence, so callers treat both shapes
     * alike.
     */
    private def getSeq(property: Property): Seq[Value] = {
      if (property.isMultiple) property.getValues.toSeq else Seq(property.getValue)
    }

    protected def getSetValue(property: Property): java.util.Set[String] = {
      getSet(property).map(_.getString)
    }

    protected def getIdSetValue(property: Property): java.util.Set[CiPKType] = getSet(property).map(_.getString).map(ids)

    /**
     * Converting to a Set drops duplicate values, so order and repeats from the JCR property are
     * lost.
     */
    private def getSet(property: Property): Set[Value] = {
      if (property.isMultiple) property.getValues.toSet else Set(property.getValue)
    }

    /**
     * Each value splits at the first "=" only: "a=b=c" gives a -> "b=c". A value without "="
     * throws ArrayIndexOutOfBoundsException, and repeated keys keep the last one.
     */
    protected def getMapValue(property: Property): java.util.Map[String, String] = {
      property.getValues.map(_.getString.split("=", 2)).map(pair => pair(0) -> pair(1)).toMap
    }

    def migrate(): Unit
  }

  class UnknownTypePropertiesMigrator(override val node: Node) extends PropertiesMigrator(node) {

    /**
     * Resolved when the object is built, so a node missing from ids fails before any property is
     * read.
     */
    private val ciPk = ids(node.getIdentifier)

    override def migrate(): Unit = {
      // Without descriptors, the JCR property type decides the mapping: REFERENCE becomes CI or
      // LIST_OF_CI via ids, and anything else is stored as STRING or LIST_OF_STRING.
      JcrUtils.forEachNonJcrProperty(node, (property: Property) => {
        if (property.isMultiple) {
          property.getType match {
            case javax.jcr.PropertyType.REFERENCE => migrationRepository.insertIndexedProperty(ciPk, property.getName, LIST_OF_CI, getIdListValue(property))
            case _ => migrationRepository.insertIndexedProperty(ciPk, property.getName, LIST_OF_STRING, getListValue(property))
          }
        } else {
          property.getType match {
            case javax.jcr.PropertyType.REFERENCE => migrationRepository.insertProperty(ciPk, property.getName, CI, ids(property.getString))
            case _ => migrationRepository.insertProperty(ciPk, property.getName, STRING, property.getString)
          }
        }
      })
    }
  }

}
