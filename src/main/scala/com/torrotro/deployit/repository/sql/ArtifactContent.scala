package com.torrotro.deployit.repository.sql

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, InputStream}
import java.sql.ResultSet
import java.util.zip.{ZipEntry, ZipOutputStream}

import com.torrotro.deployit.core.sql.{ColumnName, Queries, TableName}
import com.torrotro.deployit.engine.spi.artifact.resolution.{ArtifactResolver, ResolvedArtifactFile}
import com.torrotro.deployit.exception.NotFoundException
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact
import com.torrotro.deployit.repository.sql.base._
import com.torrotro.overthere.OverthereFile
import org.springframework.jdbc.core.JdbcTemplate

import scala.jdk.CollectionConverters._
import scala.util.Using

object ArtifactsSchema {
  val tableName = TableName("XLD_ARTIFACTS")
  val ci_id = ColumnName("ci_id")
  val filename = ColumnName("filename")
  val content = ColumnName("content")
  /** The scheme of the file URI of an artifact whose content the repository holds. */
  val SCHEME = "internal"
}

/**
 * The content of the artifacts the repository holds itself (file URI "internal:name"), a folder as a zip; it
 * answers the "internal" scheme of the artifact resolvers.
 */
class ArtifactContent(jdbcTemplate: JdbcTemplate) extends ArtifactResolver with Queries {

  import ArtifactsSchema._

  /** An artifact with a file (that is still there) and no file URI elsewhere is stored, and its file URI points here. */
  def store(artifact: SourceArtifact, pk: CiPKType): Unit = Option(artifact.getFile)
    .filter(f => !f.isInstanceOf[artifacts.RepositoryArtifactFile] && f.exists && Option(artifact.getFileUri).forall(_.startsWith(SCHEME + ":"))).foreach { file =>
      val bytes = if (file.isDirectory) zip(file) else Using.resource(file.getInputStream)(_.readAllBytes)
      jdbcTemplate.update(sqlb"insert into $tableName ($ci_id, $filename, $content) values (?, ?, ?)", Int.box(pk), file.getName, bytes)
      if (artifact.getFileUri == null) artifact.setFileUri(s"$SCHEME:${file.getName}")
    }

  /** The content of CI `from` becomes that of CI `to` as well. */
  def copy(from: CiPKType, to: CiPKType): Unit =
    jdbcTemplate.update(sqlb"insert into $tableName ($ci_id, $filename, $content) select ?, $filename, $content from $tableName where $ci_id = ?", Int.box(to), Int.box(from))

  private def zip(dir: OverthereFile): Array[Byte] = {
    val out = new ByteArrayOutputStream
    Using.resource(new ZipOutputStream(out)) { zip =>
      def add(f: OverthereFile, prefix: String): Unit = f.listFiles.asScala.foreach { c =>
        if (c.isDirectory) add(c, prefix + c.getName + "/")
        else { zip.putNextEntry(new ZipEntry(prefix + c.getName)); Using.resource(c.getInputStream)(_.transferTo(zip)); zip.closeEntry() }
      }
      add(dir, "")
    }
    out.toByteArray
  }

  private def find(artifact: SourceArtifact): Option[(String, Array[Byte])] =
    jdbcTemplate.query(sqlb"select a.$filename, a.$content from $tableName a join ${CIS.tableName} c on a.$ci_id = c.${CIS.ID} where c.${CIS.path} = ?",
      (rs: ResultSet, _: Int) => rs.getString(1) -> rs.getBytes(2), idToPath(artifact.getId)).asScala.headOption

  override def resolveLocation(artifact: SourceArtifact): ResolvedArtifactFile = {
    val (name, bytes) = find(artifact).getOrElse(throw new NotFoundException("No content of artifact [%s] in the repository", artifact.getId))
    new ResolvedArtifactFile {
      override def openStream(): InputStream = new ByteArrayInputStream(bytes)
      override def close(): Unit = ()
      override def getFileName: String = name
      override def getFileSize: Long = bytes.length
    }
  }

  override def validateCorrectness(artifact: SourceArtifact): Boolean = find(artifact).isDefined
}
