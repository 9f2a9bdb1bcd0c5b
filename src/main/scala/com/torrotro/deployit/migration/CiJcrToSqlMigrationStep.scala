/*
 * Copies configuration items from a JCR repository into SQL tables in two passes over every CI
 * node. The first pass inserts one record per node and fills the ids map from JCR identifier to
 * primary key. The second pass needs every key to be known already, so it runs after the first.
 * For each node it sets permissions, links parents, moves artifact data, inserts properties and
 * stores filenames. A TransactionalStateFile records each finished node so that an interrupted run
 * can resume, and failed property inserts are rolled back one at a time and dumped to per-CI
 * files.
 */
package com.torrotro.deployit.migration

import java.io.{ BufferedWriter, File, FileWriter }

import javax.jcr.{ Node, Property, PropertyType, Value }

import scala.collection.convert.ImplicitConversionsToJava._
import scala.collection.mutable

import com.torrotro.deployit.jcr.JcrTemplate
import com.torrotro.deployit.jcr.JcrUtils._
import com.torrotro.deployit.plugin.api.reflect.{ PropertyDescriptor, PropertyKind ⇒ PK, Type }
import com.torrotro.deployit.repository.core.Securable
import com.torrotro.deployit.repository.sql.artifacts.{ ArtifactDataRepository, ArtifactRepository }
import com.torrotro.deployit.repository.sql.base._
import com.torrotro.deployit.repository.sql.properties.{ InsertCiPropertiesRepository, PropertyInserter }
import com.torrotro.deployit.security.{ JcrPermissionEditor, JcrRoleService, Permissions, PermissionEditor }
import com.torrotro.xlplatform.utils.ResourceManagement.using

import org.joda.time.DateTime
import org.springframework.dao.NonTransientDataAccessException
import org.springframework.transaction.{ PlatformTransactionManager, TransactionDefinition }
import org.springframework.transaction.support.DefaultTransactionDefinition

class CiJcrToSqlMigrationStep(
  jcrTemplate: JcrTemplate,
  permissionEditor: PermissionEditor,
  migrationRepository: MigrationRepository,
  artifactRepository: ArtifactRepository,
  artifactDataRepository: ArtifactDataRepository,
  artifactsMigrationInterceptor: ArtifactsMigration,
  transactionManager: PlatformTransactionManager,
  batchSize: Int,
  migrationStateFile: File,
  errorLogLocation: File,
  artifactsInline: Boolean)
    extends AbstractCiMigrationStep(jcrTemplate, transactionManager, batchSize) {
  import CiJcrToSqlMigrationStep._

  /**
   * Maps a JCR node identifier to its SQL primary key. It is filled only by createCiRecords,
   * either by a fresh insert or restored from the state file, and every later step reads it, so a
   * lookup for an unknown identifier throws NoSuchElementException.
   */
  private val ids: mutable.Map[String, CiPKType] = mutable.Map()
  private val jcrRoleService = new JcrRoleService(jcrTemplate)
  private val jcrPermissionEditor = new JcrPermissionEditor(jcrTemplate, jcrRoleService)

  // Runs at construction so that MigrationErrorHandler.report can create its files in this
  // directory later.
  errorLogLocation.mkdirs()

  /**
   * These patterns classify the text form of a JCR binary. For a dataStore reference the captured
   * group is used as a checksum, while memory and file references have their bytes streamed.
   */
  private val dataStoreRegex = """dataStore:(.*)""".r
  private val memoryRegex = """0x.*""".r
  private val fileRegex = """file:.*""".r

  /**
   * The artifacts interceptor runs only when no state file exists, that is, on a fresh start and
   * not on a resume. Record creation must finish first because parent and CI-reference lookups
   * need the keys of other nodes.
   */
  private[migration] def migrate() {
    if (!migrationStateFile.exists()) {
      artifactsMigrationInterceptor.migrate()
    }
    val migrationState = new TransactionalStateFile(migrationStateFile)
    try {
      createCiRecords(migrationState)
      migrationState.handlePropertyStepMarker()
      withAllCis("process properties", migrationState.commit) { node ⇒
        if (migrationState.hasMoreData) {
          // already processed in an earlier run: only verify the order of the CIs
          migrationState.checkIdentifier(node.getIdentifier)
        } else {
          // The artifact step rewrites fileUri on the node before insertProperties reads it, so
          // the migrated value is the rewritten one. The identifier is written last, so a node
          // that fails halfway is redone on the next run.
          setLocalPermissions(node)
          updateParentReferences(node)
          migrateArtifact(node)
          insertProperties(node)
          updateArtifactFileName(node)
          migrationState.writeIdentifier(node.getIdentifier)
        }
      }
    } finally migrationState.close()
  }

  /**
   * Optional audit properties that are missing reach the insert as null through the helper readers
   * below.
   */
  private def createCiRecords(migrationState: TransactionalStateFile) {
    withAllCis("create CI records", migrationState.commit) { node =>
      if (migrationState.hasMoreData) {
        // record created in an earlier run: restore its primary key from the state file
        val (id, pk) = migrationState.readAndCheckIdentifierAndPk(node.getIdentifier)
        ids(id) = pk
      } else {
        logger.trace(s"Creating record for ${node.getPath}.")
        val pk = migrationRepository.insert(
          getCiType(node),
          name = node.getName,
          token = readStringProperty(node, "$token"),
          createdAt = readDateProperty(node, "$createdAt"),
          createdBy = readStringProperty(node, "$createdBy"),
          modifiedAt = readDateProperty(node, "$lastModified"),
          modifiedBy = readStringProperty(node, "$creatingUser"),
          path = node.getPath)
        // The key is kept in memory for this run and also written to the state file, so a resumed
        // run can rebuild ids without inserting again.
        ids.put(node.getIdentifier, pk)
        migrationState.writeIdentifierAndPk(node.getIdentifier, pk)
      }
    }
  }

  /**
   * Only types that are subtypes of Securable carry permissions. In each permission collection,
   * null entries are dropped first. Then the set returned by Permissions.isApplicableTo is
   * removed. The cleaned map is written under the id that pathToId derives from the node path.
   */
  private def setLocalPermissions(node: Node) {
    val t = Type.valueOf(getCiType(node))
    if (t.isSubTypeOf(Type.valueOf(classOf[Securable]))) {
      val path = node.getPath
      val id = pathToId(path)
      val permissions = jcrPermissionEditor.readPermissions(path)
      permissions.values().forEach { perms ⇒
        if (perms.remove(null)) logger.debug(s"Removing unknown permissions on $id")
        val notApplicable = Permissions.isApplicableTo(perms, id)
        if (perms.removeAll(notApplicable)) logger.debug(s"Removing invalid permissions on $id: removed=$notApplicable, retained=$perms.")
      }
      permissionEditor.editPermissions(id, permissions)
    }
  }

  /**
   * Nodes directly under the root get no parent link. For any other node, both the node and its
   * parent must already be in ids.
   */
  private def updateParentReferences(node: Node) {
    val parent = node.getParent
    if ((parent != null) && (parent.getPath != "/")) {
      migrationRepository.updateParent(ids(node.getIdentifier), ids(parent.getIdentifier))
    }
  }

  /**
   * Applies only to nodes with a $data binary. With artifactsInline set, the bytes are always
   * streamed into the artifact store. Otherwise, a dataStore reference is linked by checksum
   * without copying, and a reference matching neither branch raises a MatchError.
   */
  private def migrateArtifact(node: Node) {
    if (node.hasProperty("$data")) {
      val pk = ids(node.getIdentifier)
      val binary = node.getProperty("$data").getBinary
      val reference = binary.toString
      if (artifactsInline) {
        using(binary.getStream)(artifactDataRepository.store(pk, _))
      } else {
        reference match {
          case dataStoreRegex(identifier) ⇒
            // link the artifact to the stored data by its checksum
            artifactDataRepository.insert(pk, artifactDataRepository.refFromChecksum(identifier))
          case memoryRegex() | fileRegex() ⇒
            using(binary.getStream)(artifactDataRepository.store(pk, _))
        }
      }

      // A fileUri of "jcr:app.war" becomes "internal:app.war". When fileUri is absent, it is built
      // from $filename, for example "internal:app.war".
      if (node.hasProperty("fileUri")) {
        val originalFileUri = node.getProperty("fileUri").getString
        if (originalFileUri.startsWith("jcr:")) {
          node.setProperty("fileUri", originalFileUri.replaceFirst("jcr", "internal"))
        }
      } else {
        val filename = node.getProperty("$filename").getString
        node.setProperty("fileUri", s"internal:$filename")
      }
    }
  }

  /**
   * Applies only to artifact nodes. A missing $filename makes getProperty throw
   * PathNotFoundException.
   */
  private def updateArtifactFileName(node: Node) {
    if (node.hasProperty("$data")) {
      val filename = node.getProperty("$filename").getString
      artifactRepository.updateFilename(ids(node.getIdentifier), filename)
    }
  }

  /**
   * A type known to the type system is migrated through its property descriptors. An unknown type
   * is migrated by guessing each kind from the raw JCR property type.
   */
  private def insertProperties(node: Node) {
    val t = Type.valueOf(getCiType(node))
    val migrator = if (t.exists) {
      logger.trace(s"Migrating properties for CI '${node.getPath}' of type '$t'.")
      new KnownTypePropertiesMigrator(t, node)
    } else {
      logger.debug(s"Found unknown type: '$t' for '${node.getPath}'. Attempting to migrate.")
      new UnknownTypePropertiesMigrator(node)
    }
    val errorHandler = new MigrationErrorHandler(node)
    migrator.migrate(errorHandler.handler)
    errorHandler.report()
  }

  /**
   * Collects insert failures for one node, keyed by property name, so a later failure for the same
   * name replaces the earlier one.
   */
  class MigrationErrorHandler(node: Node) {

    val errors = mutable.Map[String, NonTransientDataAccessException]()

    /**
     * Curried so that a migrator can pass the property name and then the insert as a by-name
     * block. Each block runs in a nested transaction, so a NonTransientDataAccessException rolls
     * back only that property and is recorded, while the other properties still commit.
     */
    def handler: PropertyErrorHandler = propName ⇒ block ⇒ {
      val transaction = transactionManager.getTransaction(new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_NESTED))
      try {
        block
      } catch {
        case d: NonTransientDataAccessException ⇒
          errors.put(propName, d)
          transaction.setRollbackOnly()
      } finally {
        if (transaction.isRollbackOnly) transactionManager.rollback(transaction)
        else transactionManager.commit(transaction)
      }
    }

    /**
     * Does nothing when there are no errors. Otherwise it logs each error and writes a file named
     * after the node identifier. The file holds the CI path, then the error lines, then every
     * property of the node, with binaries shown as <BINARY> and multi-valued properties shown as
     * "[a, b]".
     */
    def report() {
      def propertyValue(prop: Property)(value: javax.jcr.Value) = {
        if (prop.getType != PropertyType.BINARY) value.getString else "<BINARY>"
      }

      if (errors.nonEmpty) {
        for ((propName, error) ← errors) {
          logger.warn(s"Found error while inserting property '$propName' for CI ${node.getPath} [${node.getIdentifier}]: ${error.getMessage}.")
        }

        val errorFile = new File(errorLogLocation, node.getIdentifier)
        logger.warn(s"Storing ci values in $errorFile.")
        val writer = new BufferedWriter(new FileWriter(errorFile))
        writer.write(s"ci: ${node.getPath}")
        writer.newLine()
        writer.write("-----     -----     -----     -----")
        writer.newLine()
        for ((propName, error) ← errors) {
          writer.write(s"$propName: ${error.getMessage}")
          writer.newLine()
        }
        writer.write("-----     -----     -----     -----")
        writer.newLine()
        node.getProperties.forEachRemaining {
          case property: Property ⇒
            writer.write(property.getName)
            writer.write(" = ")
            if (property.isMultiple) {
              writer.write(property.getValues.map(propertyValue(property)).mkString("[", ", ", "]"))
            } else {
              writer.write(propertyValue(property)(property.getValue))
            }
            writer.newLine()
        }
        writer.close()
      }
    }
  }

  abstract class PropertiesMigrator(val node: Node) {

    /**
     * Returns None when the node lacks the property. CI kinds turn stored identifiers into primary
     * keys through ids, and a kind not listed in the match raises a MatchError.
     */
    protected def getValue(pd: PropertyDescriptor): Option[Any] = {
      val propertyName = pd.getName
      val propertyKind = pd.getKind
      if (node.hasProperty(propertyName)) Some(node.getProperty(propertyName)).map {
        property ⇒
          propertyKind match {
            case PK.BOOLEAN           ⇒ property.getBoolean
            case PK.DATE              ⇒ property.getDate
            case PK.ENUM | PK.STRING  ⇒ property.getString
            case PK.INTEGER           ⇒ property.getLong
            case PK.CI                ⇒ ids(property.getString)
            case PK.LIST_OF_CI        ⇒ getIdListValue(property)
            case PK.SET_OF_CI         ⇒ getIdSetValue(property)
            case PK.LIST_OF_STRING    ⇒ getListValue(property)
            case PK.SET_OF_STRING     ⇒ getSetValue(property)
            case PK.MAP_STRING_STRING ⇒ getMapValue(property)
          }
      }
      else None
    }

    protected def getListValue(property: Property): java.util.List[String] =
      getSeq(property).map(_.getString)

    protected def getIdListValue(property: Property): java.util.List[CiPKType] =
      getSeq(property).map(_.getString).map(ids)

    /**
     * A single-valued JCR property is treated as a one-element sequence, so it can still fill a
     * list kind.
     */
    private def getSeq(property: Property): Seq[Value] =
      if (property.isMultiple) property.getValues.toSeq else List(property.getValue)

    protected def getSetValue(property: Property): java.util.Set[String] =
      getSet(property).map(_.getString)

    protected def getIdSetValue(property: Property): java.util.Set[CiPKType] =
      getSet(property).map(_.getString).map(ids)

    /**
     * Set semantics drop duplicate values. The mapping to strings then deduplicates again by text.
     */
    private def getSet(property: Property): Set[Value] =
      if (property.isMultiple) property.getValues.toSet else Set(property.getValue)

    /**
     * Each value is split at the first '=', so "a=b=c" gives the key "a" and the value "b=c". A
     * value without '=' throws ArrayIndexOutOfBoundsException, and for duplicate keys the last one
     * wins in toMap.
     */
    protected def getMapValue(property: Property): java.util.Map[String, String] = {
      property.getValues.map(_.getString.split("=", 2)).map {
        pair ⇒ pair(0) -> pair(1)
      }.toMap
    }

    def migrate(handler: PropertyErrorHandler): Unit
  }

  class KnownTypePropertiesMigrator(val t: Type, override val node: Node) extends PropertiesMigrator(node) with PropertyInserter {

    override def ciPropertiesRepository: InsertCiPropertiesRepository = migrationRepository

    /**
     * Inserting is delegated to PropertyInserter, with migrationRepository serving as the target
     * repository.
     */
    override def migrate(handler: PropertyErrorHandler) = migrationInsertProperties(t, ids(node.getIdentifier), handler)
  }

  class UnknownTypePropertiesMigrator(override val node: Node) extends PropertiesMigrator(node) {
    /**
     * Resolved at construction, so the node must already have a record in ids.
     */
    private val ciPk = ids(node.getIdentifier)

    /**
     * Every property that forEachNonJcrProperty passes on is stored according to its JCR type.
     * REFERENCE properties are stored as CI or list-of-CI values resolved through ids, and all
     * other types are stored as strings.
     */
    override def migrate(handler: PropertyErrorHandler) {
      forEachNonJcrProperty(node, property ⇒
        if (property.isMultiple) {
          property.getType match {
            case PropertyType.REFERENCE ⇒
              migrationRepository.insertIndexedProperty(ciPk, property.getName, PK.LIST_OF_CI, getIdListValue(property))
            case _ ⇒ migrationRepository.insertIndexedProperty(ciPk, property.getName, PK.LIST_OF_STRING, getListValue(property))(handler)
          }
        } else {
          property.getType match {
            case PropertyType.REFERENCE ⇒
              migrationRepository.insertProperty(ciPk, property.getName, PK.CI, ids(property.getString))
            case _ ⇒ migrationRepository.insertProperty(ciPk, property.getName, PK.STRING, property.getString)(handler)
          }
        })
    }
  }
}

object CiJcrToSqlMigrationStep {

  /**
   * Every CI node must carry this property, or getProperty throws PathNotFoundException.
   */
  private def getCiType(node: Node): String = {
    node.getProperty("$configuration.item.type").getString
  }

  /**
   * Returns null for a missing property, and that null is stored unchanged.
   */
  private def readStringProperty(node: Node, propertyName: String): String =
    if (node.hasProperty(propertyName))
      node.getProperty(propertyName).getString
    else null

  /**
   * Converts the JCR Calendar to a Joda DateTime through its Date, and returns null when the
   * property is absent.
   */
  private def readDateProperty(node: Node, propertyName: String): DateTime =
    if (node.hasProperty(propertyName))
      new DateTime(node.getProperty(propertyName).getDate.getTime)
    else null
}
