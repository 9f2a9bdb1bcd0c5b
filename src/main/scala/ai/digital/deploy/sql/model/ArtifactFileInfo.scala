package ai.digital.deploy.sql.model

/** An artifact CI whose file the repository holds: its id, type and the file's name. */
case class ArtifactFileInfo(id: String, `type`: String, filename: String)
