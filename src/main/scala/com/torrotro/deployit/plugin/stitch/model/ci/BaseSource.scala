/*
 * Declares the configuration item types that describe where Stitch sources come from. There is a
 * common abstract base that mixes in Scannable, a path-based variant shared by folder and zip
 * sources, a Git source with credentials and two sync schedules, and a classpath source. Each
 * setting is declared to the platform through its @Property metadata: description, category,
 * required flag and default. @BeanProperty adds Java-style getters and setters where it is
 * present. The Git URL, branch regex and cron fields also carry validation annotations that check
 * any supplied value.
 */
package com.torrotro.deployit.plugin.stitch.model.ci

import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot
import com.torrotro.deployit.plugin.api.udm.Property.Size
import com.torrotro.deployit.plugin.api.udm._
import com.torrotro.deployit.plugin.api.udm.base._
import com.torrotro.deployit.plugin.stitch.model.ci.validation.{GitUrl, RegexString}
import com.torrotro.deployit.plugin.stitch.service.engine.index.scanner.Scannable
import com.torrotro.xlplatform.scheduler.CronPattern

import scala.beans.BeanProperty

/**
 * Root of every source type: it adds no members and only joins the policy-aware configuration item
 * base with Scannable, so any subtype can be treated as scannable.
 */
@Metadata(root = ConfigurationItemRoot.CONFIGURATION, description = "A Stitch Source base class", virtual = true)
abstract class BaseSource extends BaseConfigurationItemWithPolicies
  with Scannable {
}

@Metadata(root = ConfigurationItemRoot.CONFIGURATION, description = "A Stitch Source with path property base class", virtual = true)
abstract class BaseSourceWithPath extends BaseSource {
  /**
   * Required in the metadata, although the Scala field starts as null until the platform sets it.
   */
  @Property(
    description = "The base directory path to the folder containing stitch repositories.",
    required = true,
    category = "Location"
  )
  @BeanProperty
  var path: String = _
}

@Metadata(root = ConfigurationItemRoot.CONFIGURATION, description = "Folder Source Configuration")
class FolderSource extends BaseSourceWithPath

/**
 * Has the same members as FolderSource; only its metadata differs, since it is flagged virtual.
 */
@Metadata(root = ConfigurationItemRoot.CONFIGURATION, virtual = true, description = "Zip Folder Source Configuration")
class ZipSource extends BaseSourceWithPath

@Metadata(root = ConfigurationItemRoot.CONFIGURATION, description = "Git Repository Source Configuration")
class GitSource extends BaseSource {
  /**
   * Not required, but any value that is given must pass the GitUrl annotation's check.
   */
  @Property(
    description = "The stitch repository URL.",
    category = "Location"
  )
  @GitUrl
  @BeanProperty
  var repositoryUrl: String = _

  /**
   * The Scala initializer leaves this null; the "master" default comes only from the property
   * metadata.
   */
  @Property(
    description = "Git repository master branch name (main or master).",
    required = true,
    category = "Location",
    defaultValue = "master"
  )
  @BeanProperty
  var masterBranchName: String = _

  /**
   * The default ".+" lets through any branch name with at least one character, and RegexString
   * checks that a supplied value compiles as a pattern.
   */
  @Property(
    description = "Filters shown change set branches.",
    required = true,
    category = "Location",
    defaultValue = ".+"
  )
  @RegexString
  @BeanProperty
  var branchRegex: String = _

  @Property(
    description = "Git username.",
    required = false,
    category = "Location"
  )
  @BeanProperty
  var username: String = _

  @Property(
    description = "Git password.",
    required = false,
    category = "Location",
    password = true
  )
  @BeanProperty
  var password: String = _

  /**
   * Like password and privateKey, this is flagged as a password property in the metadata.
   */
  @Property(
    description = "Optional passphrase for the private key.",
    required = false,
    category = "Location",
    password = true
  )
  var passphrase: String = _

  @Property(
    description = "Private key used for authentication.",
    required = false,
    category = "Location",
    password = true,
    size = Size.LARGE
  )
  var privateKey: String = _

  /**
   * The Scala initializer and the required flag both make automatic sync the setting unless it is
   * switched off.
   */
  @Property(
    description = "Enables periodical automatic syncs for the source",
    required = true,
    category = "Location"
  )
  var syncAutomatically: Boolean = true

  /**
   * Optional and null by default; any value given is checked by the CronPattern annotation.
   */
  @Property(
    description = "The cron pattern is a list of six fields separated by a single space. " +
      "The fields represent the second, minute, hour, day, month, weekday. Month and weekday names can be given as " +
      "the first three letters of their English names. For Example patterns: " +
      "0 0 * * * * = the top of every hour of every day, " +
      "* * *2 * * * =every two hours, '0 0 3 ? * MON-FRI' = in 3AM every weekday. " +
      "If no value is defined in configuration trigger will fallback to '0 */10 * * * ?' (every 10 minutes).",
    required = false,
    category = "Location"
  )
  @CronPattern
  var cronExpression: String = _

  /**
   * Set apart from syncAutomatically, so branch syncing can be switched on or off and scheduled on
   * its own.
   */
  @Property(
    description = "Enables periodical automatic sync of branches for the source",
    required = true,
    category = "Location"
  )
  var branchSyncAutomatically: Boolean = true

  @Property(
    description = "The branch cron pattern is a list of six fields separated by a single space. " +
      "The fields represent the second, minute, hour, day, month, weekday. Month and weekday names can be given as " +
      "the first three letters of their English names. For Example patterns: " +
      "0 0 * * * * = the top of every hour of every day, " +
      "* * *2 * * * =every two hours, '0 0 3 ? * MON-FRI' = in 3AM every weekday. " +
      "If no value is defined in configuration trigger will fallback to '0 */10 * * * ?' (every 10 minutes).",
    required = false,
    category = "Location"
  )
  @CronPattern
  var branchCronExpression: String = _

}

@Metadata(root = ConfigurationItemRoot.CONFIGURATION, virtual = true, description = "Classpath Source Configuration")
class ClasspathSource extends BaseSource {
}
