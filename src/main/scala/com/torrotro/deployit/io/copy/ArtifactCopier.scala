/*
 * Copies a local file or folder to an Overthere destination. Plain files are copied directly,
 * while a folder is copied through a CopyStrategy's copyZipped. That strategy comes from the
 * connection's ARTIFACTFILE_COPYSTRATEGY option when it is set. Otherwise detectStrategy reads an
 * autodetect setting and either infers a strategy from the source's archive type and the host OS,
 * or takes the default named in ArchiveOptions. Every strategy name is resolved through
 * getStrategy, which falls back to one-by-one when no known strategy matches.
 */
package com.torrotro.deployit.io.copy

import com.torrotro.deployit.plugin.overthere.{CopyStrategyName, DefaultCopyStrategyName}
import com.torrotro.deployit.util.StreamFactoryUtil
import com.torrotro.overthere.local.LocalFile
import com.torrotro.overthere.{OperatingSystemFamily, OverthereConnection, OverthereFile}
import com.torrotro.xlplatform.config.ConfigurationHolder
import grizzled.slf4j.Logging
import scala.jdk.CollectionConverters._

object ArtifactCopier extends Logging {

	def copyWithConfig(src: LocalFile, dest: OverthereFile, config: java.util.Map[String, String], archiveOptions: ArchiveOptions = ArchiveOptions.newDefaultInstance()) {
		if (src.isFile) {
			src.copyTo(dest)
		} else {
			logger.debug("folder:deploy: source as folder:Determining copy strategy for " + dest.getConnection + "...")

			val connectionOptions = dest.getConnection.getOptions

			// Without ARTIFACTFILE_COPYSTRATEGY, take over the strategy from the copyStrategy option
			if (Option(connectionOptions.getOptional[CopyStrategyName]("ARTIFACTFILE_COPYSTRATEGY")).isEmpty) {
				// The value is written into the connection's own options, so later copies over the
				// same connection find ARTIFACTFILE_COPYSTRATEGY already set and skip detection.
				Option(connectionOptions.getOptional[CopyStrategyName]("copyStrategy")) foreach { specifiedStrategy =>
					logger.debug("folder:deploy:Setting artifact file copy strategy to: " + specifiedStrategy)
					connectionOptions.set("ARTIFACTFILE_COPYSTRATEGY", specifiedStrategy)
				}
			}

			val specifiedStrategy: Option[CopyStrategyName] = Option(connectionOptions.getOptional[CopyStrategyName]("ARTIFACTFILE_COPYSTRATEGY"))
			logger.debug("folder:deploy:specifiedStrategy for host: " + connectionOptions.getOptional[AnyRef]("ARTIFACTFILE_COPYSTRATEGY"))

			// A null config leaves this map empty, so the autodetect fallback in detectStrategy
			// then reads as false.
			var configMap: Map[String, String] = collection.immutable.HashMap[String, String]()
			if (config != null) {
				configMap = config.asScala.toMap
			}
			// getOrElse takes its argument by name, so detectStrategy and its logging run only
			// when no strategy was specified on the connection.
			val copyStrategy: CopyStrategy = specifiedStrategy.map(getStrategy).getOrElse(detectStrategy(dest.getConnection, configMap, archiveOptions, src))

			logger.debug("folder:deploy:copyStrategy applied: " + copyStrategy.name + ", zipFormat: "
				+ copyStrategy.zipFormat + " for source: " + src.getName + " to destination: "
				+ dest.getPath)

			copyStrategy.copyZipped(src, dest, archiveOptions)
		}
	}

	/**
	 * find returns the first entry whose zipFormat equals the requested name, so if two entries
	 * shared a format, the earlier one would win.
	 */
	private val knownStrategies = List(CopyStrategies.oneByOne, CopyStrategies.untar, CopyStrategies.unzipUnix, CopyStrategies.unzipWindows)

	private def getStrategy(strategyName: CopyStrategyName): CopyStrategy = {
		val detected = knownStrategies.find(_.zipFormat == strategyName).getOrElse({
			logger.debug("folder:deploy:Unhandled specified format " + strategyName.name() + " - using " + CopyStrategyName.OneByOne.name() + " instead")
			CopyStrategies.oneByOne
		})
		logger.debug("folder:deploy:mapped copy strategy: " + detected.zipFormat.name + " for strategyName: " + strategyName.name())
		detected
	}

	def detectStrategy(conn: OverthereConnection, backupConfig: Map[String, String], archiveOptions: ArchiveOptions, src: LocalFile): CopyStrategy = {
		logger.debug("folder:deploy:No copy strategy specified on " + conn)
		val config = ConfigurationHolder.get()
		val autodetectSetting = "deploy.task.artifact-copy-strategy.autodetect"
		val allowDetect = {
			if (config != null) {
				// When a configuration exists, backupConfig is ignored even if it enables
				// autodetect, and a missing path counts as false.
				config.hasPath(autodetectSetting) && config.getBoolean(autodetectSetting)
			} else {
				logger.debug("folder:deploy:config is null, using backupConfig for autodetect setting")
				// Scala's toBoolean accepts only true or false, in any letter case, and throws on
				// any other text, such as "yes".
				backupConfig.getOrElse(autodetectSetting, "false").toBoolean
			}
		}
		logger.debug("folder:deploy:autodetect runs with autoDetect=" + allowDetect)
		val workingStrategy = if (allowDetect) {
			autoDetectCopyStrategy(src, conn, archiveOptions)
		} else {
			getStrategy(getDefaultStrategy(conn, archiveOptions))
		}
		logger.debug("folder:deploy:copyStrategy runs with copy strategy used " + workingStrategy.name + " for the source artifact " + src)
		workingStrategy
	}

	def autoDetectCopyStrategy(src: LocalFile, conn: OverthereConnection, archiveOptions: ArchiveOptions): CopyStrategy = {
		try {
			// Tar variants always map to untar whatever the host OS, zip and jar depend on the
			// host OS, and any other archive type uses the default strategy.
			StreamFactoryUtil.fetchStreamFactory().getArchiveType(src.getName) match {
				case "tar.bz2" | "tar.gz" | "tar" =>
					CopyStrategies.untar
				case "zip" | "jar" =>
					conn.getHostOperatingSystem match {
						case OperatingSystemFamily.WINDOWS =>
							CopyStrategies.unzipWindows
						case (OperatingSystemFamily.UNIX | OperatingSystemFamily.ZOS) =>
							CopyStrategies.unzipUnix
						case _ =>
							logger.warn("folder:deploy:archiveType not recognized for file " + src.getName + ". Falling back to default strategy.")
							getStrategy(getDefaultStrategy(conn, archiveOptions))
					}
				case _ =>
					getStrategy(getDefaultStrategy(conn, archiveOptions))
			}
		} catch {
			// Any exception from the stream factory or from reading the host OS lands here, so
			// detection failures never abort the copy and fall back to the default.
			case ex: Exception => {
				logger.warn("Exception occurred while detecting copy strategy for file: " + src.getName + ". Falling back to default strategy.", ex)
				getStrategy(getDefaultStrategy(conn, archiveOptions))
			}
		}
	}

	/**
	 * Maps the ArchiveOptions default to a strategy name, which getStrategy then resolves to a
	 * CopyStrategy.
	 */
	def getDefaultStrategy(conn: OverthereConnection, archiveOptions: ArchiveOptions): CopyStrategyName = {
		val defaultCopyStrategyName: DefaultCopyStrategyName = archiveOptions.defaultCopyStrategyName
		val result = defaultCopyStrategyName match {
			case DefaultCopyStrategyName.OneByOne => CopyStrategyName.OneByOne
			case DefaultCopyStrategyName.Tar => CopyStrategyName.Tar
			// Zip is the only default that depends on the host: Windows gives ZipWindows, UNIX and
			// ZOS give ZipUnix, and any other family gives OneByOne.
			case DefaultCopyStrategyName.Zip =>
				conn.getHostOperatingSystem match {
					case OperatingSystemFamily.WINDOWS => CopyStrategyName.ZipWindows
					case OperatingSystemFamily.UNIX => CopyStrategyName.ZipUnix
					case OperatingSystemFamily.ZOS => CopyStrategyName.ZipUnix
					case _ =>
						logger.warn("folder:defaultCopyStrategy:os not defined for conn " + conn.getHostOperatingSystem)
						CopyStrategyName.OneByOne
				}
			// Catches a null default as well as any other enum value not matched above.
			case _ =>
				logger.warn("folder:defaultCopyStrategy is null:fallback to OneByOne for " + defaultCopyStrategyName)
				CopyStrategyName.OneByOne
		}
		logger.debug("folder:deploy:defaultCopyStrategy:defaultCopyStrategyName is " + defaultCopyStrategyName)
		result
	}
}
