/*
 * JPA entities of Stitch: namespaces, content files read from a source and branch, the definitions
 * in those files, rules and macros (Specification), rule conditions, processors and per-branch
 * sync states. All of them get StitchEntity's UUID id when they are constructed. Nullable columns
 * sit in private fields and are exposed through Option accessors whose setters write null for
 * None. JPA therefore maps plain columns while Scala code works with Options. Companion apply
 * methods fill the mutable fields one by one, and Specification and Processor subclasses fill
 * theirs through a protected init.
 */
package com.torrotro.deployit.plugin.stitch.model

import java.util.{Date, UUID}

import com.torrotro.deployit.plugin.stitch.model.specification.Rule
import com.torrotro.deployit.plugin.stitch.service.engine.index.crawler.parser.SnippetRange
import javax.persistence._
import org.hibernate.annotations.Type

/** Ids of Stitch rows: random UUIDs stored as text. */
@MappedSuperclass
abstract class StitchEntity {
  /**
   * uuid-char stores the UUID as its 36-character text form, which is why the column length is 36.
   */
  @Id @Type(`type` = "uuid-char") @Column(name = "ID", length = 36)
  var id: UUID = UUID.randomUUID()
}

@Entity @Table(name = "STITCH_NAMESPACES")
class Namespace extends StitchEntity {
  @Column(name = "NAME", unique = true) var name: String = _
  override def toString = s"Namespace($name)"
}
object Namespace {
  def apply(name: String): Namespace = { val n = new Namespace; n.name = name; n }
}

/** A file of Stitch definitions read from a source (branch null: the main branch). */
@Entity @Table(name = "STITCH_CONTENTS")
class StitchContent extends StitchEntity {
  @Column(name = "SOURCE_ID") var sourceId: Int = _
  @Column(name = "BRANCH_NAME") var branchName: String = _
  @Column(name = "CONTENT_LOCATION", length = 1024) var contentLocation: String = _
  @Lob @Column(name = "CONTENT") var content: String = _
  /**
   * fileName and fileContent are read-only aliases of contentLocation and content.
   */
  def fileName: String = contentLocation
  def fileContent: String = content
}
object StitchContent {
  def apply(sourceId: Int, branchName: String, contentLocation: String, content: String): StitchContent = {
    val c = new StitchContent; c.sourceId = sourceId; c.branchName = branchName; c.contentLocation = contentLocation; c.content = content; c
  }
}

/** The place of a specification in its content file. */
@Embeddable
class ContentSnippet {
  /**
   * Embedded in Specification, so these three columns live in the specification's own row, and the
   * snippet points at its content row through CONTENT_ID.
   */
  @ManyToOne @JoinColumn(name = "CONTENT_ID") var content: StitchContent = _
  @Column(name = "SNIPPET_START") var snippetStart: Int = _
  @Column(name = "SNIPPET_END") var snippetEnd: Int = _
}
object ContentSnippet {
  def apply(content: StitchContent, range: SnippetRange): ContentSnippet = {
    // Copies the range's bounds: a range from 10 to 42 gives SNIPPET_START 10 and SNIPPET_END 42.
    val s = new ContentSnippet; s.content = content; s.snippetStart = range.start; s.snippetEnd = range.end; s
  }
}

/** One "Rules" or "Macros" document of a content file. */
@Entity @Table(name = "STITCH_DEFINITIONS")
class StitchDefinition extends StitchEntity {
  @Column(name = "SOURCE_ID") var sourceId: Int = _
  @Column(name = "BRANCH_NAME") var branchName: String = _
  @Column(name = "KIND") var kind: String = _
  @ManyToOne @JoinColumn(name = "NAMESPACE_ID") var namespace: Namespace = _
  @ManyToOne @JoinColumn(name = "CONTENT_ID") var content: StitchContent = _
}
object StitchDefinition {
  def apply(sourceId: Int, branchName: String, kind: String, namespace: Namespace, content: StitchContent): StitchDefinition = {
    val d = new StitchDefinition; d.sourceId = sourceId; d.branchName = branchName; d.kind = kind; d.namespace = namespace; d.content = content; d
  }
}

/** A rule or a macro. */
@Entity @Table(name = "STITCH_SPECIFICATIONS")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE) @DiscriminatorColumn(name = "KIND")
abstract class Specification extends StitchEntity {
  @Column(name = "NAME") var name: String = _
  @ManyToOne @JoinColumn(name = "NAMESPACE_ID") var namespace: Namespace = _
  @ManyToOne @JoinColumn(name = "DEFINITION_ID") var definition: StitchDefinition = _
  @Column(name = "SOURCE_ID") var sourceId: Int = _
  /**
   * Transient, so JPA does not map this field directly; BRANCH_NAME reaches it through
   * getBranchName and setBranchName.
   */
  @Transient private var branch: String = _
  @Column(name = "DESCRIPTION", length = 4000) private var desc: String = _
  /** The branch as a JPA attribute "branchName" (null: the main branch). */
  @Access(AccessType.PROPERTY) @Column(name = "BRANCH_NAME")
  def getBranchName: String = branch
  /**
   * The setter of the branchName property used by JPA; null stands for the main branch.
   */
  def setBranchName(b: String): Unit = branch = b
  @Embedded var contentSnippet: ContentSnippet = _
  /**
   * An Option view of the same field: null reads as None, and assigning None stores null.
   */
  def branchName: Option[String] = Option(branch)
  def branchName_=(b: Option[String]): Unit = branch = b.orNull
  def description: Option[String] = Option(desc)
  def description_=(d: Option[String]): Unit = desc = d.orNull
  /**
   * Each subclass gives its kind here, and toString prints it before the unique name.
   */
  def getKind: String
  /**
   * A namespace with a non-empty name adds a prefix: namespace "web" and name "deploy" give
   * "web.deploy". A null namespace or an empty namespace name gives just "deploy".
   */
  def getUniqueName: String = s"${Option(namespace).map(_.name).filter(_.nonEmpty).map(_ + ".").getOrElse("")}$name"
  /**
   * Sets every field at once and returns this, typed as the subclass, so a subclass can fill and
   * return itself in one expression.
   */
  protected def init(name: String, namespace: Namespace, definition: StitchDefinition, sourceId: Int, snippet: ContentSnippet,
                     description: Option[String], branchName: Option[String]): this.type = {
    this.name = name; this.namespace = namespace; this.definition = definition; this.sourceId = sourceId
    // Assigning description and branchName goes through the Option setters, which store null for
    // None.
    contentSnippet = snippet; this.description = description; this.branchName = branchName; this
  }
  override def toString = s"$getKind($getUniqueName)"
}

/** A condition of a rule (e.g. deployedType or expression). */
@Entity @Table(name = "STITCH_RULE_CONDITIONS")
class RuleCondition extends StitchEntity {
  @Column(name = "SOURCE_ID") var sourceId: Int = _
  @ManyToOne @JoinColumn(name = "RULE_ID") var rule: Rule = _
  @Column(name = "NAME") var name: String = _
  @Column(name = "CONDITION_VALUE", length = 4000) var value: String = _
  override def toString = s"RuleCondition($name: $value)"
}
object RuleCondition {
  def apply(sourceId: Int, rule: Rule, name: String, value: String): RuleCondition = {
    val c = new RuleCondition; c.sourceId = sourceId; c.rule = rule; c.name = name; c.value = value; c
  }
  /**
   * Extracts only name and value, so the pattern RuleCondition(n, v) ignores sourceId and rule
   * even though apply takes all four.
   */
  def unapply(c: RuleCondition): Option[(String, String)] = Some((c.name, c.value))
}

/**
 * STATUS holds these values' names as text; turning one back with withName throws
 * NoSuchElementException on an unknown string.
 */
object SyncState extends Enumeration {
  val NOT_SYNC, SYNC, FAILED, SUCCESS = Value
}

/** The last sync of a source (branch null: the main branch). */
@Entity @Table(name = "STITCH_SOURCE_SYNC_STATES")
class SourceSyncState extends StitchEntity {
  @Column(name = "SOURCE_ID") var sourceId: Int = _
  @Column(name = "BRANCH_NAME") var branchName: String = _
  /**
   * A new state starts as "NOT_SYNC".
   */
  @Column(name = "STATUS") var status: String = SyncState.NOT_SYNC.toString
  /**
   * TIMESTAMP keeps the time of day as well as the date.
   */
  @Temporal(TemporalType.TIMESTAMP) @Column(name = "START_DATE") private var start: Date = _
  @Temporal(TemporalType.TIMESTAMP) @Column(name = "END_DATE") private var end: Date = _
  @Column(name = "LAST_SYNC_TASK_ID") private var taskId: String = _
  @Column(name = "REASON", length = 4000) private var why: String = _
  @Lob @Column(name = "LOG") private var logText: String = _
  @Column(name = "COMMIT_HASH") private var hash: String = _
  @Column(name = "COMMIT_AUTHOR") private var author: String = _
  /**
   * Each line pairs a getter and a setter over one private column, so clearing a value means
   * assigning None.
   */
  def startDate: Option[Date] = Option(start); def startDate_=(v: Option[Date]): Unit = start = v.orNull
  def endDate: Option[Date] = Option(end); def endDate_=(v: Option[Date]): Unit = end = v.orNull
  def lastSyncTaskId: Option[String] = Option(taskId); def lastSyncTaskId_=(v: Option[String]): Unit = taskId = v.orNull
  def reason: Option[String] = Option(why); def reason_=(v: Option[String]): Unit = why = v.orNull
  def log: Option[String] = Option(logText); def log_=(v: Option[String]): Unit = logText = v.orNull
  def commitHash: Option[String] = Option(hash); def commitHash_=(v: Option[String]): Unit = hash = v.orNull
  def commitAuthor: Option[String] = Option(author); def commitAuthor_=(v: Option[String]): Unit = author = v.orNull
}
object SourceSyncState {
  /**
   * branchName defaults to None, which is stored as null for the main branch.
   */
  def apply(sourceId: Int, branchName: Option[String] = None): SourceSyncState = {
    val s = new SourceSyncState; s.sourceId = sourceId; s.branchName = branchName.orNull; s
  }
}

/** A step of a rule or macro: a typed processor with its parameters. */
@Entity @Table(name = "STITCH_PROCESSORS")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE) @DiscriminatorColumn(name = "KIND")
abstract class Processor extends StitchEntity with StitchProcessor {
  @Column(name = "PROCESSOR_TYPE") var processorType: String = _
  @ManyToOne @JoinColumn(name = "NAMESPACE_ID") var namespace: Namespace = _
  @ManyToOne @JoinColumn(name = "DEFINITION_ID") var definition: StitchDefinition = _
  @Column(name = "SOURCE_ID") var sourceId: Int = _
  /**
   * Declared as Integer rather than Int so the column can be null; phase and weight then read as
   * None.
   */
  @Column(name = "PHASE") private var phaseValue: Integer = _
  @Column(name = "WEIGHT") private var weightValue: Integer = _
  /**
   * Unlike phase and weight, order is a plain Int and starts at 0 when unset.
   */
  @Column(name = "PROCESSOR_ORDER") var order: Int = _
  @Column(name = "MERGE_TYPE") private var mergeTypeValue: String = _
  @Column(name = "MERGE_PATH", length = 1024) private var mergePathValue: String = _
  @Column(name = "DESCRIPTION", length = 4000) var description: String = _
  def phase: Option[Integer] = Option(phaseValue)
  def weight: Option[Integer] = Option(weightValue)
  def mergeType: Option[String] = Option(mergeTypeValue)
  def mergePath: Option[String] = Option(mergePathValue)
  protected def init(processorType: String, namespace: Namespace, definition: StitchDefinition, sourceId: Int, phase: Option[Integer],
                     weight: Option[Integer], order: Int, mergeType: Option[String], mergePath: Option[String], description: String): this.type = {
    this.processorType = processorType; this.namespace = namespace; this.definition = definition; this.sourceId = sourceId
    // orNull turns each None into a null column value.
    phaseValue = phase.orNull; weightValue = weight.orNull; this.order = order; mergeTypeValue = mergeType.orNull
    mergePathValue = mergePath.orNull; this.description = description; this
  }
  /**
   * A backquoted alias, since type is a Scala keyword.
   */
  def `type`: String = processorType
  override def getType: String = processorType
  /**
   * Null when the processor has no namespace.
   */
  override def getNamespaceName: String = Option(namespace).map(_.name).orNull
  override def describeAsString(): String = s"Processor with description [$description] and type [$processorType]"
  override def toString: String = describeAsString()
}
