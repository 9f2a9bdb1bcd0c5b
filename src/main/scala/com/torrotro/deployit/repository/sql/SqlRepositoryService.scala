/*
 * Implements RepositoryService on SQL tables: reads, lists and queries go to CiRepository or
 * straight to JDBC, and every write ends in execute(ChangeSet). execute checks referential
 * integrity, each new CI's id, root and parent, and that updated CIs exist. Only then does it
 * create, update, record history, rename and finally delete. Query templates must be
 * SqlQueryTemplate, whose rows are paged in memory and resolved to a path and type. Move and copy
 * share checkTarget, and rename is a move within the same parent.
 */
package com.torrotro.deployit.repository.sql

import java.util

import com.torrotro.deployit.checks.Checks.checkArgument
import com.torrotro.deployit.exception.NotFoundException
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot
import com.torrotro.deployit.repository._
import com.torrotro.deployit.repository.internal.Root
import com.torrotro.deployit.repository.sql.base.CIS
import com.torrotro.deployit.server.api.upgrade.RepoType
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate
import org.springframework.stereotype.Component
import org.springframework.transaction.annotation.Transactional

import scala.jdk.CollectionConverters._

/** A SQL query over XLD_CIS whose first column is the CI row ID; its parameters are named (:name). */
class SqlQueryTemplate(query: String, parameters: util.Map[String, AnyRef]) extends BaseQueryTemplate(query, parameters) {
  def sql: String = queryString

  def params: util.Map[String, AnyRef] = this.parameters

  /**
   * Paging happens after the whole result is read. With 10 results per page, page 2 keeps rows 20
   * to 29. A resultsPerPage of zero or less keeps every row.
   */
  def pageOf[T](rows: Seq[T]): Seq[T] = if (resultsPerPage <= 0) rows else rows.slice((page * resultsPerPage).toInt, ((page + 1) * resultsPerPage).toInt)
}

/** One row of a query template's result, by column label. */
case class SqlResult(row: util.Map[String, AnyRef]) extends Result

/**
 * The repository service on the SQL repository: checks what each change may do, applies it through the
 * CiRepository and keeps the history of the CIs it writes.
 */
@Component
@Transactional("mainTransactionManager")
class SqlRepositoryService(@Autowired val ciRepository: CiRepository, @Autowired val history: CiHistoryRepository,
                           @Autowired @Qualifier("mainJdbcTemplate") val jdbcTemplate: JdbcTemplate) extends RepositoryService {

  private val FULL = Integer.MAX_VALUE

  override def exists(id: String): Boolean = ciRepository.exists(id)

  override def read[T <: ConfigurationItem](id: String): T = read(id, FULL)

  override def read[T <: ConfigurationItem](id: String, depth: Int): T = ciRepository.read(id, depth)

  /**
   * WorkDir and isForEditing are ignored by this and the following overloads; only the depth
   * matters, and it is full when none is given.
   */
  override def read[T <: ConfigurationItem](id: String, workDir: WorkDir): T = read(id, FULL)

  override def read[T <: ConfigurationItem](id: String, isForEditing: Boolean): T = read(id, FULL)

  override def read[T <: ConfigurationItem](id: String, workDir: WorkDir, isForEditing: Boolean): T = read(id, FULL)

  override def read[T <: ConfigurationItem](id: String, depth: Int, workDir: WorkDir, isForEditing: Boolean): T = read(id, depth)

  /** With `safe`, ids that don't exist are left out instead of failing. */
  override def read[T <: ConfigurationItem](idList: util.List[String], depth: Int, safe: Boolean): util.List[T] =
    // Order of idList is kept. With safe false, every id is read, missing ones included.
    idList.asScala.filter(id => !safe || exists(id)).map(read[T](_, depth)).asJava

  override def list(searchParameters: SearchParameters): util.List[ConfigurationItemData] = ciRepository.list(searchParameters)

  override def list(queryTemplate: QueryTemplate): util.List[ConfigurationItemData] =
    // Each paged row id costs one more query for the CI's path and type, and the path becomes an
    // id through base.pathToId. queryForObject throws if no row has that id.
    rows(queryTemplate).map(pk => jdbcTemplate.queryForObject(s"select ${CIS.path.name}, ${CIS.ci_type.name} from ${CIS.tableName.name} where ${CIS.ID.name} = ?",
      (rs: java.sql.ResultSet, _: Int) => new ConfigurationItemData(base.pathToId(rs.getString(1)), com.torrotro.deployit.plugin.api.reflect.Type.valueOf(rs.getString(2))), pk)).asJava

  override def listEntities[T <: ConfigurationItem](searchParameters: SearchParameters): util.List[T] =
    // Each listed CI is read again at the search's depth, so n results cost n further reads.
    new util.ArrayList(list(searchParameters).asScala.map(d => read[T](d.getId, searchParameters.getDepth)).asJava)

  override def listEntities[T <: ConfigurationItem](queryTemplate: QueryTemplate): util.List[T] =
    list(queryTemplate).asScala.map(d => read[T](d.getId, queryTemplate.getDepth)).asJava

  override def query[T, R <: Result](queryTemplate: QueryTemplate, extractor: ResultSetExtractor[T, R]): util.List[T] = {
    // Only SqlQueryTemplate is accepted; any other QueryTemplate fails this cast.
    val t = queryTemplate.asInstanceOf[SqlQueryTemplate]
    // Each row map is wrapped in SqlResult and cast to R, so the extractor must take SqlResult
    // rows.
    t.pageOf(new NamedParameterJdbcTemplate(jdbcTemplate).queryForList(t.sql, t.params).asScala.toSeq)
      .map(row => extractor.extractData(SqlResult(row).asInstanceOf[R])).asJava
  }

  private def rows(queryTemplate: QueryTemplate): Seq[Integer] = {
    val t = queryTemplate.asInstanceOf[SqlQueryTemplate]
    // The query must return a single column readable as Integer; each value is looked up by list.
    t.pageOf(new NamedParameterJdbcTemplate(jdbcTemplate).queryForList(t.sql, t.params, classOf[Integer]).asScala.toSeq)
  }

  override def create[T <: ConfigurationItem](configurationItems: T*): Unit = execute(new ChangeSet().create(configurationItems: _*))

  override def update[T <: ConfigurationItem](configurationItems: T*): Unit = execute(new ChangeSet().update(configurationItems: _*))

  override def createOrUpdate[T <: ConfigurationItem](configurationItems: T*): Unit = {
    // Ids that are already stored become updates and the rest creates: stored A and new B give
    // update A and create B.
    val (existing, added) = configurationItems.partition(ci => exists(ci.getId))
    execute(new ChangeSet().create(added: _*).update(existing: _*))
  }

  override def move[T <: ConfigurationItem](oldId: String, newId: String): Unit = {
    checkTarget(oldId, newId)
    ciRepository.move(oldId, newId)
  }

  /** Copies the CI and its descendants, with the artifact content the repository holds, under the new id. */
  override def copy[T <: ConfigurationItem](ciId: String, newId: String): Unit = {
    checkTarget(ciId, newId)
    // The tree is the CI plus every CI that has it as ancestor. Order is free, since checkCreate
    // accepts parents that are created in the same batch.
    val tree = ciId +: ciRepository.list(new SearchParameters().setAncestor(ciId)).asScala.map(_.getId).toSeq
    val copies = tree.map { id =>
      val ci: ConfigurationItem = read(id)
      // Swaps the old prefix for the new one: copying Applications/a to Applications/b turns
      // Applications/a/x into Applications/b/x.
      ci.setId(newId + id.substring(ciId.length))
      ci
    }
    create(copies: _*)
    // Content is copied only after every copy exists, each to the id that matches it.
    tree.foreach(id => ciRepository.copyContent(id, newId + id.substring(ciId.length)))
  }

  override def rename(ciId: String, newName: String): Unit = {
    checkArgument(!newName.contains("/"), "The new name [%s] may not contain a /", newName)
    // Keeps the parent and replaces the last segment: renaming Environments/dev/old to new gives
    // Environments/dev/new. The / check keeps a rename from changing the parent.
    move(ciId, ciId.substring(0, ciId.lastIndexOf('/') + 1) + newName)
  }

  override def delete(ciIds: String*): Unit = {
    val changeSet = new ChangeSet()
    ciIds.foreach(id => changeSet.delete(id))
    execute(changeSet)
  }

  override def execute(changeSet: ChangeSet): Unit = execute(changeSet, new NullProgressLogger)

  override def execute(changeSet: ChangeSet, progressLogger: ProgressLogger): Unit = {
    checkReferentialIntegrity(changeSet)
    val creates = changeSet.getCreateCis.asScala.toSeq
    val updates = changeSet.getUpdateCis.asScala.toSeq
    creates.foreach(checkCreate(_, creates.map(_.getId).toSet))
    // A bad create or an update of a missing CI fails here, before anything is written.
    updates.foreach(ci => if (!exists(ci.getId)) throw new NotFoundException("Repository entity [%s] not found", ci.getId))
    // Creates go before updates, and history is recorded for every CI that is created or updated.
    ciRepository.create(creates)
    ciRepository.update(updates)
    (creates ++ updates).foreach(history.insert)
    // Each rename goes through move, with its own target checks.
    changeSet.getRenames.asScala.foreach { case (id, newName) => rename(id, newName) }
    // Deletes come last and skip ids that no longer exist, so deleting a missing id is not an
    // error.
    ciRepository.delete(changeSet.getDeleteCiIds.asScala.filter(exists).toSeq)
    // The rename and delete counts are taken from the change set, skipped ids included.
    progressLogger.log("Created %d, updated %d, renamed %d and deleted %d CIs", Int.box(creates.size), Int.box(updates.size),
      Int.box(changeSet.getRenames.size), Int.box(changeSet.getDeleteCiIds.size))
  }

  /** New CIs may not exist yet (nor twice in the change set); deleted CIs may not be referred to by CIs that stay, as the change set leaves them. */
  override def checkReferentialIntegrity(changeSet: ChangeSet): Unit = {
    val created = changeSet.getCreateCis.asScala.map(_.getId)
    // diff against distinct leaves the second and later copies of a repeated id: [a, b, a] gives
    // [a]. Without repeats, the first id that is already stored is reported.
    created.diff(created.distinct).headOption.orElse(created.find(exists))
      .foreach(id => throw new ItemAlreadyExistsException("Repository entity [%s] already exists", id))
    val deleted = changeSet.getDeleteCiIds.asScala.toSet
    val updated = changeSet.getUpdateCis.asScala.map(ci => ci.getId -> ci).toMap
    // Ids a CI refers to through its properties, as a single CI or a collection of CIs; any other
    // value gives nothing.
    def refs(ci: ConfigurationItem) = ci.getType.getDescriptor.getPropertyDescriptors.asScala.flatMap(pd => Option(pd.get(ci)).toSeq.flatMap {
      case c: ConfigurationItem => Seq(c.getId); case cs: util.Collection[_] => cs.asScala.collect { case c: ConfigurationItem => c.getId }; case _ => Nil })
    for (id <- deleted if exists(id)) {
      // A referrer is ignored if it is deleted too or lies below a deleted CI. It is also ignored
      // if the change set updates it so that it no longer refers to this CI or anything below it.
      val users = ciRepository.referrers(id).filterNot(r => deleted.exists(d => r == d || r.startsWith(d + "/")) ||
        updated.get(r).exists(ci => !refs(ci).exists(t => t == id || t.startsWith(id + "/"))))
      if (users.nonEmpty) throw new ItemInUseException("Repository entity [%s] is still referenced by %s", id, users.mkString("[", ", ", "]"))
    }
  }

  override def getQueryTemplateFactory: QueryTemplateFactory = new QueryTemplateFactory {
    override def getRepositoryType: RepoType = RepoType.SQL

    override def createTemplate(query: String): QueryTemplate = new SqlQueryTemplate(query, null)

    override def createTemplate(query: String, parameters: util.Map[String, AnyRef]): QueryTemplate = new SqlQueryTemplate(query, parameters)
  }

  /** `batch`: the ids created together, which may be each other's parents. */
  private def checkCreate(ci: ConfigurationItem, batch: Set[String]): Unit = {
    val id = ci.getId
    // Applications/app passes, while /Applications/app and Applications/app/ fail.
    checkArgument(id != null && !id.isEmpty && !id.startsWith("/") && !id.endsWith("/"), "[%s] is not a valid id", id)
    checkArgument(id.length <= CIS.MAXIMUM_ID_LENGTH && ci.getName.length <= CIS.MAXIMUM_NAME_LENGTH, "The id [%s] or its name is too long", id)
    val root = ci.getType.getDescriptor.getRoot
    // Nested types may stand anywhere; any other CI must lie under its type's root node unless it
    // is a Root itself.
    checkArgument(root == ConfigurationItemRoot.NESTED || id.startsWith(root.getRootNodeName + "/") || ci.isInstanceOf[Root],
      "[%s] of type [%s] belongs under [%s]", id, ci.getType, root.getRootNodeName)
    val parent = id.lastIndexOf('/')
    // The parent may be stored already or be created in the same batch.
    if (parent > 0 && !exists(id.substring(0, parent)) && !batch.contains(id.substring(0, parent)))
      throw new NotFoundException("Cannot create [%s]: its parent [%s] does not exist", id, id.substring(0, parent))
    // An id without a / stands at the top, where only a Root may be.
    checkArgument(parent > 0 || ci.isInstanceOf[Root], "Cannot create [%s]: only repository roots stand at the top", id)
  }

  private def checkTarget(oldId: String, newId: String): Unit = {
    if (!exists(oldId)) throw new NotFoundException("Repository entity [%s] not found", oldId)
    if (exists(newId)) throw new ItemAlreadyExistsException("Repository entity [%s] already exists", newId)
    // Moving a to a/b would make a CI its own ancestor.
    checkArgument(!newId.startsWith(oldId + "/"), "Cannot move [%s] below itself", oldId)
    val parent = newId.lastIndexOf('/')
    // The new parent must exist, so nothing can be moved or copied to the top level.
    if (parent <= 0 || !exists(newId.substring(0, parent))) throw new NotFoundException("The new parent of [%s] does not exist", newId)
  }
}
