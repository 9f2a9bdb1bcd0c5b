package com.torrotro.deployit.repository.sql.artifacts

import java.io.{ByteArrayInputStream, File, FileInputStream, InputStream}

import com.torrotro.deployit.core.sql.Queries
import com.torrotro.deployit.core.config.XldConfig
import com.torrotro.deployit.repository.sql.ArtifactsSchema
import com.torrotro.deployit.repository.sql.base.CiPKType
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.context.annotation.Primary
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Component

import scala.util.Using

/** The artifact row of a CI (XLD_ARTIFACTS), whose content the repository holds. */
@Component
class ArtifactRepository(@Autowired @Qualifier("mainJdbcTemplate") jdbcTemplate: JdbcTemplate) extends Queries {
  import ArtifactsSchema._
  def updateFilename(pk: CiPKType, name: String): Unit = jdbcTemplate.update(sqlb"update $tableName set $filename = ? where $ci_id = ?", name, Int.box(pk))
}

/**
 * Gives a CI its artifact content, as a row of XLD_ARTIFACTS (named by ArtifactRepository.updateFilename): from a stream,
 * or from content kept elsewhere under a reference made of its checksum.
 */
abstract class ArtifactDataRepository(jdbcTemplate: JdbcTemplate) extends Queries {
  import ArtifactsSchema._
  def store(pk: CiPKType, in: InputStream): Unit =
    jdbcTemplate.update(sqlb"insert into $tableName ($ci_id, $filename, $content) values (?, '', ?)", Int.box(pk), in.readAllBytes)
  def refFromChecksum(checksum: String): String = checksum
  def insert(pk: CiPKType, ref: String): Unit = Using.resource(open(ref))(store(pk, _))
  protected def open(ref: String): InputStream
}

/** Content kept in the database by checksum (DbArtifactRepository); the repository's own place for artifact content. */
@Component @Primary
class DbArtifactDataRepository(@Autowired @Qualifier("mainJdbcTemplate") jdbcTemplate: JdbcTemplate, @Autowired data: DbArtifactRepository) extends ArtifactDataRepository(jdbcTemplate) {
  override protected def open(ref: String): InputStream = data.open(ref)
}

/** Content kept as files below `root` (xl.repository.artifacts.root), at the path a Jackrabbit file data store gives a checksum. */
@Component
class FileArtifactDataRepository(@Autowired @Qualifier("mainJdbcTemplate") jdbcTemplate: JdbcTemplate, @Autowired xldConfig: XldConfig) extends ArtifactDataRepository(jdbcTemplate) {
  val root: File = new File(xldConfig.defaultFileRoot)
  override def refFromChecksum(c: String): String = Seq(c.take(2), c.slice(2, 4), c.slice(4, 6), c).mkString("/")
  override protected def open(ref: String): InputStream = new FileInputStream(new File(root, ref))
}

/** Artifact content by checksum (XLD_ARTIFACT_DATA), as a Jackrabbit database data store keeps it. */
@Component
class DbArtifactRepository(@Autowired @Qualifier("mainJdbcTemplate") jdbcTemplate: JdbcTemplate) extends Queries {
  private val (table, checksum, content) = ("XLD_ARTIFACT_DATA", "checksum", "content")
  def exists(id: String): Boolean = jdbcTemplate.queryForObject(s"select count(*) from $table where $checksum = ?", classOf[Integer], id) > 0
  def insert(id: String, in: InputStream): Unit = jdbcTemplate.update(s"insert into $table ($checksum, $content) values (?, ?)", id, in.readAllBytes)
  def open(id: String): InputStream = jdbcTemplate.queryForObject(s"select $content from $table where $checksum = ?", (rs: java.sql.ResultSet, _: Int) => new ByteArrayInputStream(rs.getBytes(1)), id)
}
