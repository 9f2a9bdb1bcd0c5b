/*
 * Stores CIs as rows of XLD_CIS, keyed by the path that idToPath makes of an id and linked through
 * parent_id. Each row carries a token for optimistic locking and a secured_ci naming the CI whose
 * permissions apply, and each property value is a row of XLD_CI_PROPERTIES. create inserts parents
 * before children and writes property rows only once the whole batch has rows, so references
 * inside the batch resolve; update checks and renews the token and rewrites every property row.
 * move and delete act on a CI together with every row whose path lies below it, while the Reader
 * class turns rows back into CIs.
 */
package com.torrotro.deployit.repository.sql

import java.sql.{ResultSet, Timestamp}
import java.util.{Date, UUID}

import com.torrotro.deployit.core.sql._
import com.torrotro.deployit.core.sql.spring.Setter
import com.torrotro.deployit.core.upgrade.PermissionsSchema
import com.torrotro.deployit.core.rest.json.ConfigurationItemJsonReaderWriter.isSecret
import com.torrotro.deployit.core.xml.PasswordEncryptingCiConverter.encryptsMapValuesOf
import com.torrotro.deployit.exception.NotFoundException
import com.torrotro.deployit.plugin.api.reflect.PropertyKind._
import com.torrotro.deployit.plugin.api.reflect.{PropertyDescriptor, Type}
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem
import com.torrotro.deployit.plugin.api.udm.lookup.LookupValueKey
import com.torrotro.deployit.plugin.api.udm.artifact.{DerivedArtifact, SourceArtifact}
import com.torrotro.deployit.io.DerivedArtifactFile
import com.torrotro.xlplatform.artifact.resolution.ArtifactResolverRegistry
import com.torrotro.deployit.repository.sql.SearchParametersFunctions._
import com.torrotro.deployit.repository.sql.base._
import com.torrotro.deployit.repository.sql.artifacts.RepositoryArtifactFile
import com.torrotro.deployit.repository.{ConfigurationItemData, WorkDir, ItemConflictException, SearchParameters}
import com.torrotro.deployit.security.Permissions
import com.torrotro.deployit.util.PasswordEncrypter
import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot
import com.torrotro.deployit.repository.internal.Root
import javax.annotation.PostConstruct
import org.joda.time.DateTime
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.jdbc.core.{JdbcTemplate, RowMapper}
import org.springframework.stereotype.Component
import org.springframework.transaction.annotation.Transactional

import scala.collection.mutable
import scala.jdk.CollectionConverters._

/** CIs as rows of XLD_CIS (a tree through parent_id, keyed by path) with their property values in XLD_CI_PROPERTIES. */
trait CiRepository {
  def exists(id: String): Boolean

  /** The CI with its properties; referenced CIs are read `depth` levels deep, below that they carry only their id. */
  def read[T <: ConfigurationItem](id: String, depth: Int): T

  /** The CIs of the ids (their artifacts read from the repository, not into the work directory); with `safe`, ids that don't exist are left out. */
  def read[T <: ConfigurationItem](ids: java.util.List[String], workDir: WorkDir, depth: Int, useCache: Boolean, isForEditing: Boolean, safe: Boolean): java.util.List[T]

  def list(parameters: SearchParameters): java.util.List[ConfigurationItemData]

  def count(parameters: SearchParameters): Int

  /** Parents before children, so a batch may hold a CI and its children; references may point within the batch. */
  def create(cis: Seq[ConfigurationItem]): Unit

  def update(cis: Seq[ConfigurationItem]): Unit

  /** Moves the CI with all its descendants. */
  def move(oldId: String, newId: String): Unit

  /** Deletes the CIs with all their descendants; they may refer to each other. */
  def delete(ids: Seq[String]): Unit

  /** Ids of the CIs outside the tree of `id` that refer to a CI in it. */
  def referrers(id: String): Seq[String]

  def pk(id: String): Option[CiPKType]

  /** Gives CI `to` the artifact content that the repository holds for CI `from`. */
  def copyContent(from: String, to: String): Unit

  /** Points the CIs to the source-control traceability record `scmId`. */
  def trace(ids: Seq[String], scmId: Int): Unit
}

/**
 * Every public call runs in one transaction of mainTransactionManager, so the several statements
 * of a create, update, move or delete commit together.
 */
@Component
@Transactional("mainTransactionManager")
class SqlCiRepository(@Autowired @Qualifier("mainJdbcTemplate") val jdbcTemplate: JdbcTemplate)
                     (implicit @Autowired @Qualifier("mainSqlDialect") val sqlDialect: SqlDialect) extends CiRepository with Queries {

  import CIS._

  private val P = CI_PROPERTIES
  /**
   * The key column name is quoted through the dialect everywhere it appears in this class's SQL.
   */
  private val KEY = sqlDialect.quoted(P.key)
  /**
   * Also registered for the internal scheme in createRoots, so stored artifacts resolve through
   * this same instance.
   */
  private val artifacts = new ArtifactContent(jdbcTemplate)

  /**
   * parent and secured are None for a NULL column; token is the value that update compares with
   * the one a CI carries.
   */
  private case class Row(pk: CiPKType, ciType: String, path: String, token: String, parent: Option[CiPKType], secured: Option[CiPKType])

  /**
   * One property row: name is the property, key is the map key, and only the column that matches
   * the property's kind is used.
   */
  private case class Value(name: String, key: String, bool: java.lang.Boolean, int: Integer, string: String, date: Timestamp, ref: Integer)

  private val rowMapper: RowMapper[Row] = (rs: ResultSet, _: Int) =>
    Row(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getString(4), optInt(rs, 5), optInt(rs, 6))

  /**
   * getInt returns 0 for SQL NULL, so getObject is checked first to tell NULL apart from 0.
   */
  private def optInt(rs: ResultSet, i: Int): Option[CiPKType] = Option(rs.getObject(i)).map(_ => rs.getInt(i))

  private val SELECT_ROW = sqlb"select $ID, $ci_type, $path, $token, $parent_id, $secured_ci from $tableName"

  private def rowByPath(p: String): Option[Row] = jdbcTemplate.query(sqlb"$SELECT_ROW where $path = ?", rowMapper, p).asScala.headOption

  private def rowByPk(pk: Integer): Row = jdbcTemplate.queryForObject(sqlb"$SELECT_ROW where $ID = ?", rowMapper, pk)

  private def row(id: String): Row = rowByPath(idToPath(id)).getOrElse(throw new NotFoundException("Repository entity [%s] not found", id))

  /** The rows below a path, at any depth. */
  private def descendants(p: String): Seq[Row] = jdbcTemplate.query(sqlb"$SELECT_ROW where $path like ?${sqlDialect.likeEscape}", rowMapper, below(p)).asScala.toSeq

  /**
   * Example: "Applications/app/1.0" gives "Applications/app"; an id without a slash, or with a
   * slash only at the start, has no parent.
   */
  private def parentId(id: String): Option[String] = Some(id.lastIndexOf('/')).filter(_ > 0).map(id.substring(0, _))

  override def pk(id: String): Option[CiPKType] = rowByPath(idToPath(id)).map(_.pk)

  override def exists(id: String): Boolean = pk(id).isDefined

  /**
   * A new Reader per call, so its cache lives for one read only.
   */
  override def read[T <: ConfigurationItem](id: String, depth: Int): T = new Reader().ci(row(id), depth).asInstanceOf[T]

  override def read[T <: ConfigurationItem](ids: java.util.List[String], workDir: WorkDir, depth: Int, useCache: Boolean, isForEditing: Boolean, safe: Boolean): java.util.List[T] =
    // When safe is false, an id that does not exist throws NotFoundException from row.
    ids.asScala.filter(id => !safe || exists(id)).map(read[T](_, depth)).asJava

  private def search(parameters: SearchParameters, column: Selectable*): SelectBuilder = {
    val builder = new SelectBuilder(tableName)
    column.foreach(builder.select)
    withType(builder, parameters.getType)
    withParent(builder, parameters.getParent)
    withAncestor(builder, parameters.getAncestor)
    withName(builder, parameters.getName, parameters.isExactNameSearch)
    parameters match {
      case x: XldSearchParameters => withId(builder, x.getId, x.isExactIdSearch)
      case _ =>
    }
    withBefore(builder, parameters.getBefore)
    withAfter(builder, parameters.getAfter)
    withProperties(builder, parameters.getProperties)
    Option(parameters.getSecurityRoleIds).foreach { roles =>
      // Keeps the CIs whose secured_ci appears among the permission rows for the given roles and
      // permissions. An empty string is appended to each list, so neither IN list is empty.
      builder.where(SqlCondition.subselect(secured_ci, new SelectBuilder(PermissionsSchema.tableName).select(PermissionsSchema.CI_ID)
        .where(SqlCondition.in(PermissionsSchema.ROLE_ID, roles.asScala :+ ""))
        .where(SqlCondition.in(PermissionsSchema.PERMISSION_NAME, parameters.getSecurityPermissions.asScala :+ ""))))
    }
    builder
  }

  override def list(parameters: SearchParameters): java.util.List[ConfigurationItemData] = {
    val builder = search(parameters, path, ci_type).orderBy(OrderBy.asc(path))
    // getPage counts from 0 and is passed on as page + 1; zero or fewer results per page returns
    // every match.
    if (parameters.getResultsPerPage > 0) forPage(builder, parameters.getPage + 1, parameters.getResultsPerPage)
    jdbcTemplate.query(builder.query(), Setter(builder.parameters),
      (rs: ResultSet, _: Int) => new ConfigurationItemData(pathToId(rs.getString(1)), Type.valueOf(rs.getString(2))))
  }

  override def count(parameters: SearchParameters): Int = {
    // Uses the same filters as list, without ordering or paging; the single row holds the count.
    val builder = search(parameters, SqlFunction.countAll())
    jdbcTemplate.query(builder.query(), Setter(builder.parameters), (rs: ResultSet, _: Int) => rs.getInt(1)).get(0)
  }

  override def create(cis: Seq[ConfigurationItem]): Unit = {
    // sortBy is stable and orders by slash count, so "A/b" is inserted before "A/b/c" whatever
    // their order in the batch.
    val sorted = cis.sortBy(_.getId.count(_ == '/'))
    val pks = sorted.map { ci =>
      // The parent must already be stored or come earlier in the batch, or row throws
      // NotFoundException.
      val parent = parentId(ci.getId).map(row)
      val now = DateTime.now
      val newToken = UUID.randomUUID.toString
      // A new CI takes over its parent's secured_ci; a CI without a parent gets NULL.
      jdbcTemplate.update(sqlb"insert into $tableName ($ci_type, $name, $parent_id, $secured_ci, $token, $created_at, $created_by, $modified_at, $modified_by, $path) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
        Setter(Seq(ci.getType.toString, ci.getName, parent.fold[Any](Setter.NULL_INTEGER)(_.pk), parent.flatMap(_.secured).getOrElse(Setter.NULL_INTEGER),
          newToken, now, user, now, user, idToPath(ci.getId))))
      // The generated primary key is read back by path, then stamped on the CI together with the
      // new token.
      val pk = row(ci.getId).pk
      stamp(ci, pk, newToken, parent.flatMap(_.secured))
      // Artifact content is stored as soon as the row exists, before any properties are written.
      ci match { case a: SourceArtifact => artifacts.store(a, pk) case _ => }
      pk
    }
    // Property rows are written in a second pass, after every CI of the batch has its row, so a
    // reference to a CI later in the batch finds its key.
    sorted.zip(pks).foreach { case (ci, pk) => insertProperties(ci, pk); insertExternalProperties(ci, pk) }
  }

  override def update(cis: Seq[ConfigurationItem]): Unit = cis.foreach { ci =>
    val stored = row(ci.getId)
    ci match {
      // A CI carrying no token skips the check. Example: two users read token T; the first update
      // writes T2, and the second, still carrying T, gets ItemConflictException.
      case b: BaseConfigurationItem if b.get$token != null && b.get$token != stored.token =>
        throw new ItemConflictException("Repository entity [%s] has been updated since you read it. Please reload the CI from the repository again.", ci.getId)
      case _ =>
    }
    val newToken = UUID.randomUUID.toString
    // Only type, token and modification details change; name, parent and secured_ci stay as they
    // are.
    jdbcTemplate.update(sqlb"update $tableName set $ci_type = ?, $token = ?, $modified_at = ?, $modified_by = ? where $ID = ?",
      Setter(Seq(ci.getType.toString, newToken, DateTime.now, user, stored.pk)))
    // All property rows are removed, external ones included, and written again from the CI.
    jdbcTemplate.update(sqlb"delete from ${P.tableName} where ${P.ci_id} = ?", Int.box(stored.pk))
    insertProperties(ci, stored.pk)
    insertExternalProperties(ci, stored.pk)
    // The new token is stamped on the instance, so the caller can update it again without
    // reloading.
    stamp(ci, stored.pk, newToken, stored.secured)
  }

  override def move(oldId: String, newId: String): Unit = {
    val moved = row(oldId)
    val parent = parentId(newId).map(row)
    val (oldPath, newPath) = (idToPath(oldId), idToPath(newId))
    // descendants leaves out the moved row itself, so it is added in front.
    val subtree = moved +: descendants(oldPath)
    // The name is the last segment of the new id; when the new id has no parent, parent_id becomes
    // NULL.
    jdbcTemplate.update(sqlb"update $tableName set $name = ?, $parent_id = ?, $modified_at = ?, $modified_by = ? where $ID = ?",
      Setter(Seq(newId.substring(newId.lastIndexOf('/') + 1), parent.fold[Any](Setter.NULL_INTEGER)(_.pk), DateTime.now, user, moved.pk)))
    // Example: moving path A/x to B/x rewrites A/x/y to B/x/y. With moved.pk 5 and moved.secured
    // Some(1), rows holding Some(1) take the new parent's value and rows holding anything else
    // keep theirs. If moved.secured is Some(5), every row keeps its value.
    subtree.foreach { r =>
      // Permissions inherited from the old parent are now those of the new one.
      val secured = if (r.secured == moved.secured && !moved.secured.contains(moved.pk)) parent.flatMap(_.secured) else r.secured
      jdbcTemplate.update(sqlb"update $tableName set $path = ?, $secured_ci = ? where $ID = ?",
        Setter(Seq(newPath + r.path.substring(oldPath.length), secured.getOrElse(Setter.NULL_INTEGER), r.pk)))
    }
  }

  override def delete(ids: Seq[String]): Unit = {
    // All rows are gathered before anything is deleted, so an unknown id throws first. distinct
    // drops rows reached from overlapping ids, and sorting by descending depth deletes children
    // before their parents.
    val rows = ids.flatMap(id => row(id) +: descendants(idToPath(id))).distinct.sortBy(-_.path.count(_ == '/'))
    // The dependent rows of every CI in the set (property, artifact, lock and permission) are
    // deleted before any CI row.
    for (r <- rows; table <- Seq(P.tableName -> P.ci_id, ArtifactsSchema.tableName -> ArtifactsSchema.ci_id, CiLockSchema.tableName -> CiLockSchema.ci_id, PermissionsSchema.tableName -> PermissionsSchema.CI_ID))
      jdbcTemplate.update(sqlb"delete from ${table._1} where ${table._2} = ?", Int.box(r.pk))
    rows.foreach(r => jdbcTemplate.update(sqlb"delete from $tableName where $ID = ?", Int.box(r.pk)))
  }

  /** The repository roots, each securing its own tree, made on a new repository; the artifacts it holds are resolvable. */
  @PostConstruct def createRoots(): Unit = {
    // Runs once after injection; stored artifacts become resolvable for the internal scheme before
    // the roots are made.
    ArtifactResolverRegistry.register(ArtifactsSchema.SCHEME, artifacts)
    // Roots that already exist are skipped, so a restart creates nothing new.
    ConfigurationItemRoot.values.flatMap(r => Option(r.getRootNodeName)).filterNot(exists).foreach { root =>
      create(Seq(Type.valueOf(classOf[Root]).getDescriptor.newInstance[ConfigurationItem](root)))
      // create gives a root a NULL secured_ci because it has no parent. Here it is set to the
      // root's own key, which children created below it then take over.
      jdbcTemplate.update(sqlb"update $tableName set $secured_ci = $ID where $path = ?", idToPath(root))
    }
  }

  override def referrers(id: String): Seq[String] = {
    val p = idToPath(id)
    // References to the CI or to anything below it count, and referrers inside that same tree are
    // left out. For A, a property of A/b pointing at A is ignored, while one of C pointing at A/b
    // is returned.
    jdbcTemplate.query(sqlb"select distinct c.$path from ${P.tableName} v join $tableName c on v.${P.ci_id} = c.$ID join $tableName r on v.${P.ci_ref_value} = r.$ID " +
      sqlb"where (r.$path = ? or r.$path like ?${sqlDialect.likeEscape}) and not (c.$path = ? or c.$path like ?${sqlDialect.likeEscape})",
      (rs: ResultSet, _: Int) => pathToId(rs.getString(1)), p, below(p), p, below(p)).asScala.toSeq
  }

  override def copyContent(from: String, to: String): Unit = artifacts.copy(row(from).pk, row(to).pk)

  override def trace(ids: Seq[String], scmId: Int): Unit =
    // An id without a row matches nothing and updates no row.
    ids.foreach(id => jdbcTemplate.update(sqlb"update $tableName set $scm_traceability_data_id = ? where $path = ?", Int.box(scmId), idToPath(id)))

  private def user: String = Option(Permissions.getAuthenticatedUserName).orNull

  private def stamp(ci: ConfigurationItem, pk: CiPKType, newToken: String, secured: Option[CiPKType]): Unit = ci match {
    // Only BaseConfigurationItem carries token, internal id and secured CI; other CIs are left as
    // they are.
    case b: BaseConfigurationItem => b.set$token(newToken); b.set$internalId(pk); b.set$securedCi(secured.map(Int.box).orNull)
    case _ =>
  }

  /**
   * Containment properties write no rows, since Reader rebuilds them from the tree; a null value
   * writes none either.
   */
  private def insertProperties(ci: ConfigurationItem, pk: CiPKType): Unit = forAllNonTransientProperties(ci.getType) { pd =>
    // idx keeps the position within a collection, and Reader reads rows back ordered by name and
    // idx.
    def insert(column: ColumnName, value: Any, key: String = null, idx: Any = Setter.NULL_INTEGER): Unit =
      jdbcTemplate.update(sqlb"insert into ${P.tableName} (${P.ci_id}, ${P.name}, $KEY, ${P.idx}, $column) values (?, ?, ?, ?, ?)",
        Setter(Seq(pk, pd.getName, key, idx, value)))
    // Password values are encrypted, while nulls pass through unchanged.
    def string(s: String, secret: Boolean = pd.isPassword) = if (secret && s != null) PasswordEncrypter.getInstance.ensureEncrypted(s) else s
    if (!pd.isAsContainment) Option(pd.get(ci)).foreach { value =>
      pd.getKind match {
        case BOOLEAN => insert(P.boolean_value, value)
        case INTEGER => insert(P.integer_value, value)
        case STRING | ENUM => insert(P.string_value, string(value.toString))
        case DATE => insert(P.date_value, new DateTime(value.asInstanceOf[Date]))
        case CI => insert(P.ci_ref_value, refTo(ci, value))
        case SET_OF_CI | LIST_OF_CI => value.asInstanceOf[java.util.Collection[ConfigurationItem]].asScala.zipWithIndex.foreach { case (c, i) => insert(P.ci_ref_value, refTo(ci, c), idx = i) }
        case SET_OF_STRING | LIST_OF_STRING => value.asInstanceOf[java.util.Collection[String]].asScala.zipWithIndex.foreach { case (s, i) => insert(P.string_value, string(s), idx = i) }
        // Each entry becomes one row with the map key in the key column. It is encrypted when the
        // CI encrypts map values or when the entry counts as secret.
        case MAP_STRING_STRING => value.asInstanceOf[java.util.Map[String, String]].asScala.foreach { case (k, v) => insert(P.string_value, string(v, encryptsMapValuesOf(ci) || isSecret(pd, value, k)), key = k) }
      }
    }
  }

  private def refTo(owner: ConfigurationItem, value: Any): CiPKType = refTo(owner, value.asInstanceOf[ConfigurationItem].getId)

  private def refTo(owner: ConfigurationItem, target: String): CiPKType =
    // A reference to a CI with no row fails, and the error names both the owner and the target.
    pk(target).getOrElse(throw new NotFoundException("[%s] refers to [%s], which does not exist", owner.getId, target))

  /** The name of the rows of a CI's external properties: the property as key, the lookup key as string, the provider as reference. */
  private val EXTERNAL = "$externalProperties"

  private def insertExternalProperties(ci: ConfigurationItem, pk: CiPKType): Unit = ci match {
    // One row per external property: the property name as key, the lookup key as string, and the
    // provider's primary key as reference.
    case b: BaseConfigurationItem => b.get$externalProperties.asScala.foreach { case (name, p: LookupValueKey) =>
      jdbcTemplate.update(sqlb"insert into ${P.tableName} (${P.ci_id}, ${P.name}, $KEY, ${P.string_value}, ${P.ci_ref_value}) values (?, ?, ?, ?, ?)",
        Setter(Seq(pk, EXTERNAL, name, p.getKey, refTo(ci, p.getProviderId))))
    }
    case _ =>
  }

  /** Reads CIs with one instance per row, so references that meet again (or go round) share it. */
  private class Reader {
    /**
     * Keyed by primary key. A CI enters the cache before its properties are read, so a chain from
     * A to B and back to A returns the A already being built.
     */
    private val cache = mutable.Map[CiPKType, ConfigurationItem]()

    /**
     * Depth counts down on each reference: read(id, 1) loads the CI, its references at 0 with
     * their properties, and theirs at -1 with only id and stamp. A cache hit returns the first
     * instance as it was built, whatever depth is asked later.
     */
    def ci(r: Row, depth: Int): ConfigurationItem = cache.getOrElse(r.pk, {
      // A type without a descriptor raises IllegalStateException, naming the type and the id.
      val descriptor = Option(Type.valueOf(r.ciType).getDescriptor).getOrElse(throw new IllegalStateException(s"Unknown type [${r.ciType}] of [${pathToId(r.path)}]"))
      val ci: ConfigurationItem = descriptor.newInstance(pathToId(r.path))
      stamp(ci, r.pk, r.token, r.secured)
      cache(r.pk) = ci
      if (depth >= 0) properties(ci, r, depth)
      // Source artifacts get a file that reads from the repository and derived ones get a
      // DerivedArtifactFile, at any depth.
      ci match { case a: SourceArtifact => RepositoryArtifactFile.attach(a) case d: DerivedArtifact[_] => d.setFile(new DerivedArtifactFile(d)) case _ => }
      ci
    })

    private def properties(ci: ConfigurationItem, r: Row, depth: Int): Unit = {
      // One query loads every property row of the CI; grouping by name keeps the name-and-idx
      // order inside each group.
      val values = jdbcTemplate.query(sqlb"select ${P.name}, $KEY, ${P.boolean_value}, ${P.integer_value}, ${P.string_value}, ${P.date_value}, ${P.ci_ref_value} from ${P.tableName} where ${P.ci_id} = ? order by ${P.name}, ${P.idx}",
        (rs: ResultSet, _: Int) => Value(rs.getString(1), rs.getString(2), rs.getObject(3).asInstanceOf[java.lang.Boolean], rs.getObject(4).asInstanceOf[Integer],
          rs.getString(5), rs.getTimestamp(6, UTC_CALENDAR), rs.getObject(7).asInstanceOf[Integer]), Int.box(r.pk)).asScala.groupBy(_.name)
      forAllNonTransientProperties(ci.getType) { pd =>
        def string(v: Value) = if (pd.isPassword && v.string != null) PasswordEncrypter.getInstance.ensureDecrypted(v.string) else v.string
        def ref(v: Value) = this.ci(rowByPk(v.ref), depth - 1)
        // Lazy, so children are queried only for a containment set or list; they are filtered to
        // the referenced type and ordered by path.
        lazy val children = jdbcTemplate.query(sqlb"$SELECT_ROW where $parent_id = ? order by $path", rowMapper, Int.box(r.pk)).asScala
          .filter(c => Type.valueOf(c.ciType).instanceOf(pd.getReferencedType)).map(this.ci(_, depth - 1))
        if (pd.isAsContainment) pd.getKind match {
          // A containment CI property holds the CI's parent.
          case CI => r.parent.foreach(p => pd.set(ci, this.ci(rowByPk(p), depth - 1)))
          case SET_OF_CI => pd.set(ci, new java.util.LinkedHashSet(children.asJava))
          case LIST_OF_CI => pd.set(ci, new java.util.ArrayList(children.asJava))
          case _ =>
        } else values.get(pd.getName).foreach { vs =>
          // A property without rows keeps the default of the new instance; single-valued kinds
          // take the first row.
          pd.set(ci, (pd.getKind match {
            case BOOLEAN => vs.head.bool
            case INTEGER => vs.head.int
            case STRING | ENUM => string(vs.head)
            case DATE => new Date(vs.head.date.getTime)
            case CI => ref(vs.head)
            case SET_OF_CI => new java.util.LinkedHashSet(vs.map(ref).asJava)
            case LIST_OF_CI => new java.util.ArrayList(vs.map(ref).asJava)
            case SET_OF_STRING => new java.util.LinkedHashSet(vs.map(string).asJava)
            case LIST_OF_STRING => new java.util.ArrayList(vs.map(string).asJava)
            // Entries are built from the key and string columns, and convertMap is told whether
            // the values are stored encrypted.
            case MAP_STRING_STRING => convertMap(new java.util.LinkedHashMap(vs.map(v => v.key -> v.string).toMap.asJava), pd.isPassword || encryptsMapValuesOf(ci), PasswordEncrypter.getInstance)
          }).asInstanceOf[AnyRef])
        }
      }
      (ci, values.get(EXTERNAL)) match {
        // External properties come back as a map from key to a LookupValueKey of the lookup key
        // and the provider's id.
        case (b: BaseConfigurationItem, Some(vs)) => vs.foreach(v => b.get$externalProperties.put(v.key, new LookupValueKey(v.string, pathToId(rowByPk(v.ref).path))))
        case _ =>
      }
    }
  }
}
