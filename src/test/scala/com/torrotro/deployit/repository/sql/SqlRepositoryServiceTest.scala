/*
 * Runs the SQL repository service against one Spring context on a Derby database, shared by every
 * test through a lazily built companion value. The tests cover storing, reading, versioned updates
 * and history, and moving, renaming, searching and deleting CIs. They also probe the schema
 * tables, apply repository commands published on the event bus, take CI locks, and go through the
 * repository helper, JSON serialization and artifact content storage. The database outlives each
 * test, so each test works under ids of its own. Some expectations, such as empty lock lists,
 * assume no other test has left matching data behind.
 */
package com.torrotro.deployit.repository.sql

import javax.crypto.spec.SecretKeySpec

import com.torrotro.deployit.booter.local.LocalBooter
import com.torrotro.deployit.core.sql.MainDatabase
import com.torrotro.deployit.exception.NotFoundException
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.repository.core.Directory
import com.torrotro.deployit.repository.{ItemAlreadyExistsException, ItemConflictException, ItemInUseException, RepositoryService, SearchParameters}
import com.torrotro.deployit.test.ci.DummyConfigurationItem
import com.torrotro.deployit.test.ci.DummyConfigurationItem.SimpleEnum
import com.torrotro.deployit.util.PasswordEncrypter
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test}

import scala.jdk.CollectionConverters._

object SqlRepositoryServiceTest {
  /**
   * Runs before the tests. All of them build CIs through type descriptors, and several store
   * password properties, which go through the encrypter instance set up here.
   */
  @BeforeAll def boot(): Unit = {
    LocalBooter.boot()
    PasswordEncrypter.init(new SecretKeySpec(new Array[Byte](16), "AES"))
  }

  /**
   * Built on first access, after boot, and shared by this class and any other that reads it. The
   * beans listed are the whole wiring, including the command listener that applies published
   * repository commands.
   */
  lazy val context = MainDatabase.context(MainDatabase.derby("repository"), classOf[SqlCiRepository], classOf[CiHistoryRepository], classOf[SqlRepositoryService],
    classOf[com.torrotro.deployit.repository.RepositoryServiceHolder], classOf[RepositoryCommandListener], classOf[com.torrotro.deployit.service.coc.DefaultSCMTraceabilityService],
    classOf[CiLockRepositoryImpl], classOf[CiLockRepositoryHolder], classOf[com.torrotro.deployit.security.sql.SqlRoleService])
  lazy val repository: RepositoryService = context.getBean(classOf[RepositoryService])

  /** Takes the command listener off the event bus. */
  @org.junit.jupiter.api.AfterAll def close(): Unit = context.close()
}

class SqlRepositoryServiceTest {

  import SqlRepositoryServiceTest.repository

  /**
   * Creates an unsaved CI of the named type with the given id; the cast to T is unchecked.
   */
  private def newCi[T <: ConfigurationItem](t: String, id: String): T = Type.valueOf(t).getDescriptor.newInstance[T](id)

  /**
   * A test-ci.DummyConfigurationItem with only its string property set, used as a general-purpose
   * CI in most tests.
   */
  private def dummy(id: String, s: String): DummyConfigurationItem = {
    val ci = newCi[DummyConfigurationItem]("test-ci.DummyConfigurationItem", id)
    ci.setStringProperty(s)
    ci
  }

  /**
   * Ids in the order the repository returns them, so the assertions also check the ordering.
   */
  private def ids(p: SearchParameters) = repository.list(p).asScala.map(_.getId).toList

  @Test def createsReadsUpdatesMovesRenamesFindsAndDeletesACi(): Unit = {
    // Parents go first: creating a CI under a missing parent is refused, as a later test shows.
    repository.create(newCi[Directory]("core.Directory", "Infrastructure/crud"), newCi[Directory]("core.Directory", "Infrastructure/crud2"))
    val target = dummy("Infrastructure/crud/target", "t")
    val ci = dummy("Infrastructure/crud/ci", "s")
    ci.setPasswordProperty("secret")
    ci.setIntegerProperty(42)
    ci.setEnumProperty(SimpleEnum.TWO)
    ci.setCiProperty(target)
    // The duplicate and the unsorted order are expected back unchanged after the read.
    ci.setStringsListProperty(List("b", "a", "b").asJava)
    ci.setMapProperty(Map("k" -> "v").asJava)
    // The target is created in the same call, before the CI that references it.
    repository.create(target, ci)

    val read: DummyConfigurationItem = repository.read("Infrastructure/crud/ci")
    assertEquals(("s", "secret", 42, SimpleEnum.TWO, List("b", "a", "b"), Map("k" -> "v")),
      (read.getStringProperty, read.getPasswordProperty, read.getIntegerProperty, read.getEnumProperty, read.getStringsListProperty.asScala.toList, read.getMapProperty.asScala.toMap))
    // The reference comes back as a full CI with its own properties, not only an id.
    assertEquals("t", read.getCiProperty.getStringProperty)

    read.setStringProperty("changed")
    repository.update(read)
    assertEquals("changed", repository.read[DummyConfigurationItem]("Infrastructure/crud/ci").getStringProperty)
    // The refused update stores no revision, so the history below has exactly two.
    assertThrows(classOf[ItemConflictException], () => repository.update(ci)) // read before the last update
    val history = SqlRepositoryServiceTest.context.getBean(classOf[com.torrotro.deployit.repository.HistoryService])
    // Revision 1.0 is the create and 1.1 the accepted update.
    assertEquals(List("1.0", "1.1"), history.getVersionRevisions("Infrastructure/crud/ci").asScala.map(_.getRevisionId).toList)
    val first: DummyConfigurationItem = history.readRevision("Infrastructure/crud/ci", "1.0")
    // The old revision still decrypts the password and keeps the reference to the target.
    assertEquals(("s", "secret", "Infrastructure/crud/target"), (first.getStringProperty, first.getPasswordProperty, first.getCiProperty.getId))

    repository.move("Infrastructure/crud/ci", "Infrastructure/crud2/ci")
    // rename takes only the new last name segment; move takes a full target path.
    repository.rename("Infrastructure/crud2/ci", "renamed")
    assertFalse(repository.exists("Infrastructure/crud/ci"))
    val moved: DummyConfigurationItem = repository.read("Infrastructure/crud2/renamed")
    // The target did not move, so the reference still points at its original id.
    assertEquals(("changed", "Infrastructure/crud/target"), (moved.getStringProperty, moved.getCiProperty.getId))
    // setAncestor limits the search to the subtree, and the type keeps the directories out.
    assertEquals(List("Infrastructure/crud2/renamed"), ids(new SearchParameters().setType(Type.valueOf(classOf[DummyConfigurationItem])).setAncestor("Infrastructure/crud2")))

    repository.rename("Infrastructure/crud2", "crud_3") // a directory moves with its tree
    assertEquals("changed", repository.read[DummyConfigurationItem]("Infrastructure/crud_3/renamed").getStringProperty)

    repository.delete("Infrastructure/crud_3/renamed")
    assertFalse(repository.exists("Infrastructure/crud_3/renamed"))
    // exists answers false for a missing id, while read throws NotFoundException.
    assertThrows(classOf[NotFoundException], () => repository.read[ConfigurationItem]("Infrastructure/crud_3/renamed"))
  }

  /**
   * For each schema object, reflection collects its table and column names and runs a select that
   * returns no rows. The select fails only if the table or a column is missing from the created
   * database.
   */
  @Test def createsTheSchemaObjectsTablesOnAnEmptyDatabase(): Unit = {
    import com.torrotro.deployit.core.sql.{ColumnName, TableName}
    import com.torrotro.deployit.repository.sql.base.{CIS, CI_PROPERTIES}
    import com.torrotro.deployit.sql.base.schema.TaskStepLogSchema
    import com.torrotro.deployit.task.archive.sql.WorkersSchema
    implicit val dialect = SqlRepositoryServiceTest.context.getBean("mainSqlDialect", classOf[com.torrotro.deployit.core.sql.SqlDialect])
    val schemas: Seq[AnyRef] = Seq(CIS, CI_PROPERTIES, HistorySchema, CiLockSchema, TaskStepLogSchema, WorkersSchema,
      com.torrotro.deployit.security.sql.PermissionsSchema, com.torrotro.deployit.security.sql.RolesSchema.Roles)
    schemas.foreach { schema =>
      // Only parameterless methods whose return type's simple name ends in "Name" are invoked,
      // which picks up the TableName and ColumnName members.
      val members = schema.getClass.getDeclaredMethods.toSeq.filter(m => m.getParameterCount == 0 && m.getReturnType.getSimpleName.endsWith("Name")).map(_.invoke(schema))
      // Archive tables are skipped, and get fails the test if no other table is declared.
      val table = members.collectFirst { case t: TableName if !t.name.contains("ARCHIVE") => t }.get
      val columns = members.collect { case c: ColumnName => dialect.quoted(c).name }
      // Guards against a schema with no columns found, which would produce an empty select list.
      assertTrue(columns.nonEmpty)
      // "where 1 = 0" matches no row, so the query only checks that the table and columns exist.
      SqlRepositoryServiceTest.context.getBean("mainJdbcTemplate", classOf[org.springframework.jdbc.core.JdbcTemplate])
        .queryForList(s"select ${columns.mkString(", ")} from ${table.name} where 1 = 0")
    }
  }

  @Test def refusesACiWhoseParentDoesNotExistOrThatExists(): Unit = {
    // Nothing is left behind by the refused create.
    assertThrows(classOf[NotFoundException], () => repository.create(dummy("Infrastructure/nowhere/ci", "s")))
    assertFalse(repository.exists("Infrastructure/nowhere/ci"))
    repository.create(dummy("Infrastructure/once", "s"))
    // Creating an existing id is refused even with identical content.
    assertThrows(classOf[ItemAlreadyExistsException], () => repository.create(dummy("Infrastructure/once", "s")))
  }

  @Test def searchesByTypeParentAndName(): Unit = {
    repository.create(newCi[Directory]("core.Directory", "Infrastructure/search"), dummy("Infrastructure/search/a1", "x"),
      dummy("Infrastructure/search/b1", "y"), newCi[Directory]("core.Directory", "Infrastructure/search/a2"))
    val dummyType = Type.valueOf(classOf[DummyConfigurationItem])
    // The type filter drops the directory a2 from the children of search.
    assertEquals(List("Infrastructure/search/a1", "Infrastructure/search/b1"), ids(new SearchParameters().setType(dummyType).setParent("Infrastructure/search")))
    // The name pattern matches a1 and a2 whatever their type.
    assertEquals(List("Infrastructure/search/a1", "Infrastructure/search/a2"), ids(new SearchParameters().setParent("Infrastructure/search").setName("a%")))
    // A property filter under an ancestor finds only b1, the one dummy with "y".
    assertEquals(List("Infrastructure/search/b1"), ids(new SearchParameters().setAncestor("Infrastructure").addProperty("stringProperty", "y")))
    // The roots under "/" come back sorted by name.
    assertEquals(List("Applications", "Configuration", "Environments", "Infrastructure"), ids(new SearchParameters().setParent("/")))
  }

  /**
   * Checks that application names are unique across directories. The check refuses "app" under
   * another directory, and it accepts the stored application's own id and a new name.
   */
  @Test def anApplicationNameIsTakenOnlyOnce(): Unit = {
    import com.torrotro.deployit.repository.CiRepositoryUtils.checkApplicationOnUniqueness
    repository.create(newCi[Directory]("core.Directory", "Applications/a"), newCi[ConfigurationItem]("udm.Application", "Applications/a/app"))
    assertThrows(classOf[ItemAlreadyExistsException], () => checkApplicationOnUniqueness(newCi[ConfigurationItem]("udm.Application", "Applications/app")))
    checkApplicationOnUniqueness(newCi[ConfigurationItem]("udm.Application", "Applications/a/app"))
    checkApplicationOnUniqueness(newCi[ConfigurationItem]("udm.Application", "Applications/other"))
  }

  /**
   * A set-of-CI reference blocks deleting its target on its own. A change set that drops the
   * reference and deletes the target together is applied.
   */
  @Test def aReferenceKeepsItsTargetFromBeingDeleted(): Unit = {
    val target = dummy("Infrastructure/used", "t")
    val user = dummy("Infrastructure/user", "u")
    user.setSetOfCiProperty(Set(target).asJava)
    repository.create(target, user)
    assertThrows(classOf[ItemInUseException], () => repository.delete("Infrastructure/used"))
    assertTrue(repository.exists("Infrastructure/used"))
    val dropping: DummyConfigurationItem = repository.read("Infrastructure/user")
    dropping.setSetOfCiProperty(Set.empty[DummyConfigurationItem].asJava)
    repository.execute(new com.torrotro.deployit.repository.ChangeSet().update(dropping).delete("Infrastructure/used")) // as an upgrade removing a deployed
    assertFalse(repository.exists("Infrastructure/used"))
  }

  /**
   * Publishes create, update and delete commands on the event bus and checks both the stored
   * result and the events announced. The spy records each event's class name followed by its
   * number of CIs.
   */
  @Test def appliesThePublishedRepositoryCommandsAndAnnouncesTheChanges(): Unit = {
    import com.torrotro.deployit.engine.spi.command._
    import com.torrotro.deployit.engine.spi.command.util.Update
    import com.torrotro.deployit.engine.spi.event.CiBaseEvent
    import com.torrotro.deployit.event.EventBusHolder
    val events = new java.util.ArrayList[String]
    val spy = new Object { @nl.javadude.t2bus.Subscribe def on(e: CiBaseEvent): Unit = events.add(e.getClass.getSimpleName + e.getCis.size) }
    // The throwing strategy lets an exception raised while handling a command reach the caller,
    // which the NotFoundException check relies on.
    def publish(c: RepositoryBaseCommand): Unit = EventBusHolder.publish(c, new nl.javadude.t2bus.event.strategy.ThrowingRuntimeExceptionHandlerStrategy)
    // Deregistering in finally keeps the spy from seeing events of other tests.
    EventBusHolder.register(spy)
    try {
      publish(new CreateCisCommand(List[ConfigurationItem](newCi[Directory]("core.Directory", "Infrastructure/cmd"), dummy("Infrastructure/cmd/a", "s")).asJava))
      val a: DummyConfigurationItem = repository.read("Infrastructure/cmd/a")
      a.setStringProperty("t")
      // An Update with no previous CI creates its new CI, and that create is announced as a
      // separate created event before the update.
      publish(new UpdateCisCommand(List(new Update(a, a), new Update(null, dummy("Infrastructure/cmd/b", "u"))).asJava,
        new com.torrotro.xlplatform.coc.dto.SCMTraceabilityData("git", "c1", "me", org.joda.time.DateTime.now, "m", "r", "f")))
      assertEquals(("t", "u"), (repository.read[DummyConfigurationItem]("Infrastructure/cmd/a").getStringProperty, repository.read[DummyConfigurationItem]("Infrastructure/cmd/b").getStringProperty))
      // Both CIs saved by the update command point to the same SCM traceability row, so distinct
      // leaves one id.
      val scm = SqlRepositoryServiceTest.context.getBean("mainJdbcTemplate", classOf[org.springframework.jdbc.core.JdbcTemplate])
        .queryForList("select scm_traceability_data_id from XLD_CIS where \"PATH\" in ('/Infrastructure/cmd/a', '/Infrastructure/cmd/b')", classOf[Integer]).asScala.distinct
      assertEquals(Seq(Some("c1")), scm.map(id => SqlRepositoryServiceTest.context.getBean(classOf[com.torrotro.deployit.service.coc.DefaultSCMTraceabilityService]).getById(id).map(_.getCommit)))
      // Deleting the directory removes its children and is announced as one deleted event.
      publish(new DeleteCiCommand("Infrastructure/cmd"))
      assertFalse(repository.exists("Infrastructure/cmd/a"))
      assertThrows(classOf[NotFoundException], () => publish(new CreateCisCommand(List[ConfigurationItem](dummy("Infrastructure/none/c", "x")).asJava)))
      // The failed create adds no event, so the list ends with the delete.
      assertEquals(List("CisCreatedEvent2", "CisCreatedEvent1", "CisUpdatedEvent1", "CisDeletedEvent1"), events.asScala.toList)
    } finally EventBusHolder.deregister(spy)
  }

  /**
   * A lock is held by one task id until that task releases it. Unlocking under another task id
   * changes nothing, and lock paths are listed with a leading slash.
   */
  @Test def aCiLockedByOneTaskIsRefusedToAnotherUntilReleased(): Unit = {
    val locks = CiLockRepositoryHolder.getCiLockRepository
    repository.create(dummy("Infrastructure/locked", "s"))
    val ci = java.util.Set.of[ConfigurationItem](repository.read[ConfigurationItem]("Infrastructure/locked"))
    assertTrue(locks.lock(ci, "t1"))
    assertFalse(locks.lock(ci, "t2"))
    locks.unlock(ci, "t2")
    assertEquals(List("/Infrastructure/locked"), locks.listLocksByTaskId("t1"))
    locks.unlock(ci, "t1")
    assertTrue(locks.lock(ci, "t2"))
    repository.delete("Infrastructure/locked")
    // Deleting the CI also drops the lock t2 never released.
    assertEquals(Nil, locks.listAllLocks())
  }

  /**
   * The helper creates or updates CIs as the signed-in admin and rejects a CI that would change
   * the type stored under an existing id.
   */
  @Test def theRepositoryHelperStoresThroughItsCommandAndRefusesATypeChange(): Unit = {
    import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
    org.springframework.security.core.context.SecurityContextHolder.getContext.setAuthentication(new UsernamePasswordAuthenticationToken("admin", null, java.util.List.of()))
    val helper = new com.torrotro.deployit.core.sql.RepositoryHelper(repository, SqlRepositoryServiceTest.context.getBean(classOf[com.torrotro.deployit.security.RoleService]), java.util.List.of())
    // Each call builds a new unsaved dummy under the same id, with empty CI set and list
    // properties.
    def d(s: String) = { val ci = dummy("Infrastructure/helper/a", s); ci.setSetOfCiProperty(Set.empty[DummyConfigurationItem].asJava); ci.setListOfCiProperty(List.empty[DummyConfigurationItem].asJava); ci }
    val cis = List[ConfigurationItem](newCi[Directory]("core.Directory", "Infrastructure/helper"), d("s"))
    // The first call creates the directory and the CI and returns them reloaded from the
    // repository.
    assertEquals(List("s"), helper.createOrUpdateAndReloadCis(cis.asJava, java.util.Optional.empty()).asScala.collect { case d: DummyConfigurationItem => d.getStringProperty })
    // The same id now exists, so this call updates it.
    helper.createOrUpdateCis(List[ConfigurationItem](d("t")).asJava, java.util.Optional.empty(), null)
    assertEquals("t", repository.read[DummyConfigurationItem]("Infrastructure/helper/a").getStringProperty)
    // A directory under the id of a stored dummy is refused, and the dummy stays as it was.
    assertThrows(classOf[com.torrotro.deployit.checks.Checks.IncorrectArgumentException],
      () => helper.createOrUpdateCis(List(newCi[ConfigurationItem]("core.Directory", "Infrastructure/helper/a")).asJava, java.util.Optional.empty(), null))
    assertTrue(repository.read[ConfigurationItem]("Infrastructure/helper/a").isInstanceOf[DummyConfigurationItem])
  }

  /**
   * Serializes a CI to JSON with Jackson and back, using the repository's serializer and
   * deserializer, which both take the password encrypter. The password must not appear in plain
   * text in the JSON, but it must be restored on reading.
   */
  @Test def aCiGoesToJsonWithItsPasswordEncryptedAndComesBack(): Unit = {
    import com.fasterxml.jackson.databind.{JsonSerializer, ObjectMapper, PropertyName}
    import com.fasterxml.jackson.databind.ser.impl.ObjectIdWriter
    import com.torrotro.deployit.repository.sql.json._
    val mapper = new ObjectMapper()
    // CIs are written by their string id under the "id" property, with ids generated by
    // ConfigurationItemObjectIdGenerator.
    val ids = ObjectIdWriter.construct(mapper.constructType(classOf[String]), new PropertyName("id"), ConfigurationItemObjectIdGenerator, false)
      .withSerializer(new com.fasterxml.jackson.databind.ser.std.StringSerializer().asInstanceOf[JsonSerializer[AnyRef]])
    mapper.registerModule(new com.fasterxml.jackson.databind.module.SimpleModule()
      .addSerializer(classOf[ConfigurationItem], new ConfigurationItemSerializer(PasswordEncrypter.getInstance, ids))
      .addDeserializer(classOf[ConfigurationItem], new ConfigurationItemDeserializer(PasswordEncrypter.getInstance, ids)))
    val ci = dummy("Infrastructure/json/ci", "s")
    ci.setPasswordProperty("secret")
    ci.setCiProperty(dummy("Infrastructure/json/target", "t"))
    ci.setStringSetProperty(Set("x").asJava)
    ci.setStringsListProperty(List("b", "a").asJava)
    ci.setMapProperty(Map("k" -> "v").asJava)
    val json = mapper.writeValueAsString(ci)
    assertFalse(json.contains("secret"), json)
    val back = mapper.readValue(json, classOf[ConfigurationItem]).asInstanceOf[DummyConfigurationItem]
    assertEquals(("s", "secret", "Infrastructure/json/target", Set("x"), List("b", "a"), Map("k" -> "v")), (back.getStringProperty, back.getPasswordProperty,
      back.getCiProperty.getId, back.getStringSetProperty.asScala.toSet, back.getStringsListProperty.asScala.toList, back.getMapProperty.asScala.toMap))
  }

  /**
   * Stores a file artifact and a folder artifact taken from a temporary directory. It then checks
   * that their content is served from the repository and disappears with the CI.
   */
  @Test def anArtifactsContentIsKeptInTheRepositoryAndResolvedFromIt(): Unit = {
    import com.torrotro.deployit.plugin.api.udm.artifact.{FolderArtifact, SourceArtifact}
    import com.torrotro.xlplatform.artifact.resolution.ArtifactResolverRegistry.resolve
    val dir = java.nio.file.Files.createTempDirectory("artifacts")
    java.nio.file.Files.writeString(java.nio.file.Files.createDirectories(dir.resolve("folder/sub")).resolve("b.txt"), "b")
    val file = newCi[SourceArtifact]("test-ci.DummyFileArtifact", "Applications/file")
    file.setFile(com.torrotro.overthere.local.LocalFile.valueOf(java.nio.file.Files.writeString(dir.resolve("app.properties"), "port=1").toFile))
    val folder = newCi[FolderArtifact]("test-ci.DummyFolderArtifact", "Applications/folder")
    folder.setFile(com.torrotro.overthere.local.LocalFile.valueOf(dir.resolve("folder").toFile))
    repository.create(file, folder)
    val read: SourceArtifact = repository.read("Applications/file")
    // After storing, the file URI points into the repository ("internal:" plus the file name), and
    // the content resolves to the original text.
    assertEquals(("internal:app.properties", "port=1"), (read.getFileUri, new String(resolve(read).openStream().readAllBytes)))
    repository.copy("Applications/folder", "Applications/copy")
    // A copied folder artifact resolves to a zip whose first entry is relative to the folder, so
    // "sub/b.txt" without the folder's own name.
    assertEquals("sub/b.txt", new java.util.zip.ZipInputStream(resolve(repository.read[SourceArtifact]("Applications/copy")).openStream()).getNextEntry.getName)
    repository.delete("Applications/file")
    // The artifact read earlier can no longer be resolved once its CI is deleted.
    assertThrows(classOf[NotFoundException], () => resolve(read))
  }
}
