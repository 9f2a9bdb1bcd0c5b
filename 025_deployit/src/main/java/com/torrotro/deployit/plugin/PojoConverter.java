/*
 * Converts repository entities into configuration item POJOs and back, using each type's
 * descriptor to copy one property at a time. A Context holds the state for one conversion: the
 * entities of the current batch, the POJOs already built (keyed by id), and the work directories
 * made for artifact data. Reading an artifact entity writes its data under workDir, so a context
 * that read artifacts needs destroy() once its POJOs are no longer used. destroy() deletes those
 * directories and points the artifact files at a placeholder. workDir must be set through
 * setWorkDir before Spring calls afterPropertiesSet.
 */
package com.torrotro.deployit.plugin;

import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Maps.newHashMap;
import static com.google.common.collect.Sets.newHashSet;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;
import com.google.common.io.InputSupplier;
import com.google.common.io.OutputSupplier;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.plugin.api.udm.artifact.DerivedArtifact;
import com.torrotro.deployit.plugin.api.udm.artifact.FileArtifact;
import com.torrotro.deployit.plugin.api.udm.artifact.FolderArtifact;
import com.torrotro.deployit.plugin.api.udm.artifact.PlaceholderReplacer;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.deployit.repository.ArtifactEntity;
import com.torrotro.deployit.repository.ConfigurationItemEntity;
import com.torrotro.deployit.repository.RepositoryObjectEntity;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.service.replacement.MustachePlaceholderReplacer;
import com.torrotro.deployit.util.GuavaFiles;
import com.torrotro.deployit.util.PasswordObfuscator;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.local.LocalFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

public class PojoConverter implements InitializingBean {

	/**
	 * destroy() points every artifact POJO it built at this relative path once that POJO's real
	 * data directory has been deleted.
	 */
	public final static OverthereFile NO_ARTIFACT_DATA_LOCATION = LocalFile.valueOf(new File("no-artifact-data"));

	private final RepositoryService repositoryService;

	/**
	 * Root for all artifact data work directories. afterPropertiesSet dereferences it, so it must
	 * be set before that call.
	 */
	private File workDir;

	@Autowired
	public PojoConverter(RepositoryService repositoryService) {
		this.repositoryService = repositoryService;
	}

	@Override
	public void afterPropertiesSet() {
		// mkdirs returns false when the directory already exists too, so creation counts as failed
		// only when the directory is still missing afterwards.
		if (!workDir.mkdirs()) {
			if (!workDir.exists()) {
				throw new RuntimeIOException("Cannot create work dir " + workDir);
			}
		}
	}

	/**
	 * Each call returns a fresh context with empty caches, so conversions in different contexts
	 * never share POJO instances.
	 */
	public Context getContext() {
		return new Context();
	}

	public class Context {

		// entities gathered up during toPojo() call
		private Map<String, ConfigurationItemEntity> entitiesQueuedForConversion = newHashMap();

		// generated artifact data work dir during toPojo() call
		private List<File> artifactDataWorkDirs = newArrayList();

		// POJOs converted during toPojo() call
		private Map<String, ConfigurationItem> convertedPojos = newHashMap();

		private Context() {
		}

		/**
		 * All entities are queued before any conversion, so a reference between two entities of
		 * the same batch resolves to the queued entity instead of a repository read. For example,
		 * if A refers to B and both are passed in, B comes from the queue. The finally block
		 * empties the queue even on failure, but built POJOs stay cached until destroy().
		 */
		public <F extends ConfigurationItemEntity, G> Collection<G> toPojo(Collection<F> entities) {
			for (ConfigurationItemEntity entity : entities) {
				entitiesQueuedForConversion.put(entity.getId(), entity);
			}
			try {
				Collection<G> result = newArrayList();
				for (ConfigurationItemEntity entity : entities) {
					result.add(this.<G> toPojo(entity));
				}
				return result;
			} finally {
				entitiesQueuedForConversion.clear();
			}
		}

		private ConfigurationItem newPojoInstance(ConfigurationItemEntity item) {
			Descriptor descriptor = DescriptorRegistry.getDescriptor(item.getType());
			// The concrete POJO class comes from the descriptor registered for the entity's type,
			// and only the id is set here.
			ConfigurationItem pojo = descriptor.newInstance();
			fillId(pojo, item);
			return pojo;
		}

		@SuppressWarnings("unchecked")
		public <T> T toPojo(ConfigurationItemEntity item) {
			// A cache hit returns the same instance every time within this context. The cast is
			// unchecked, so asking for the wrong T fails only at the caller's assignment.
			if (convertedPojos.containsKey(item.getId())) {
				logger.debug("Returning previously generated POJO for configuration item {}", item.getId());
				return (T) convertedPojos.get(item.getId());
			}

			logger.debug("Reading {}", item.getId());
			ConfigurationItem pojo = newPojoInstance(item);
			// The POJO is cached before its fields are filled so that cycles end. If A refers to B
			// and B refers back to A, B's lookup of A finds the partly filled A here instead of
			// converting it again.
			storeReferenceToPojo(pojo);
			fillFields(pojo, item, DescriptorRegistry.getDescriptor(item.getType()));
			// Properties are filled first, so a derived artifact already holds its resolved source
			// artifact when initDerivedArtifact runs.
			if (item instanceof ArtifactEntity) {
				initSourceArtifact(pojo, (ArtifactEntity) item);
			}
			if (pojo instanceof DerivedArtifact<?>) {
				initDerivedArtifact((DerivedArtifact<? extends SourceArtifact>) pojo);
			}
			return (T) pojo;
		}

		private void storeReferenceToPojo(ConfigurationItem pojo) {
			convertedPojos.put(pojo.getId(), pojo);
		}

		private void fillId(ConfigurationItem pojo, ConfigurationItemEntity item) {
			pojo.setId(item.getId());
		}

		private void fillFields(ConfigurationItem pojo, RepositoryObjectEntity item, Descriptor descriptor) {
			for (PropertyDescriptor propertyDescriptor : descriptor.getPropertyDescriptors()) {
				fillProperty(pojo, item, propertyDescriptor);
			}
		}

		private void fillProperty(ConfigurationItem pojo, RepositoryObjectEntity entity, PropertyDescriptor propertyDescriptor) {
			String propertyName = propertyDescriptor.getName();
			Object itemValue = entity.getValue(propertyName);
			setPropertyInPojo(pojo, itemValue, propertyDescriptor);
		}

		private <T extends ConfigurationItem> void setPropertyInPojo(T pojo, Object pojoValue, PropertyDescriptor propertyDescriptor) {
			// A property missing from the entity leaves the POJO's own default in place.
			if (pojoValue == null) {
				return;
			}

			logger.debug("Loading {} of {} with value {}", new Object[] { propertyDescriptor.getName(), pojo, pojoValue });
			Object value = convertValueForPojo(pojoValue, propertyDescriptor);
			propertyDescriptor.set(pojo, value);
		}

		@SuppressWarnings("unchecked")
		private Object convertValueForPojo(Object pojoValue, PropertyDescriptor propertyDescriptor) {
			Object value;
			// A STRING that is not a password has no break and falls through to the BOOLEAN,
			// INTEGER and ENUM case, so its value is passed on unchanged. Only passwords are
			// decrypted.
			switch (propertyDescriptor.getKind()) {
				case STRING:
					if (propertyDescriptor.isPassword()) {
						value = PasswordObfuscator.decrypt(pojoValue.toString());
						break;
					}
				case BOOLEAN:
				case INTEGER:
				case ENUM:
					value = pojoValue;
					break;
				case SET_OF_STRING:
					value = handleSetOfString(pojoValue);
					break;
				case CI:
					value = handleConfigurationItem((String) pojoValue);
					break;
				case SET_OF_CI:
					value = handleSetofConfigurationItems((Collection<String>) pojoValue);
					break;
				case MAP_STRING_STRING:
					// The map is copied, so changes to the POJO's map do not reach the entity's
					// map.
					value = pojoValue != null ? Maps.newHashMap((Map<String, String>) pojoValue) : null;
					break;
				default:
					throw new IllegalStateException("Should not end up here!");
			}
			return value;
		}

		@SuppressWarnings("unchecked")
		private Set<String> handleSetOfString(Object pojoValue) {
			// A Set is returned as the same instance. Any other collection is copied into a new
			// HashSet, so a list of "a", "a", "b" becomes the set {"a", "b"}.
			if (pojoValue instanceof Set<?>) {
				return (Set<String>) pojoValue;
			} else if (pojoValue instanceof Collection<?>) {
				return newHashSet((Collection<String>) pojoValue);
			}

			throw new IllegalStateException("Did not get a Set of String or other Collection type.");
		}

		private Object handleSetofConfigurationItems(Collection<String> ids) {
			// Ids that resolve to the same POJO instance end up as one element of the result set.
			Set<Object> result = newHashSet();
			for (String id : ids) {
				result.add(handleConfigurationItem(id));
			}
			return result;
		}

		/**
		 * The lookup goes through three places in order: POJOs already built in this context,
		 * entities queued in the current batch, and then a full read from the repository. The
		 * entity found is then converted recursively.
		 */
		private Object handleConfigurationItem(String id) {
			if (convertedPojos.containsKey(id)) {
				return convertedPojos.get(id);
			}
			final ConfigurationItemEntity ci;
			if (entitiesQueuedForConversion.containsKey(id)) {
				ci = entitiesQueuedForConversion.get(id);
			} else {
				ci = (ConfigurationItemEntity) repositoryService.readFully(id);
			}
			return this.<Object> toPojo(ci);
		}

		private void initSourceArtifact(ConfigurationItem pojo, ArtifactEntity item) {
			// The artifact POJO keeps no file when the entity carries no data.
			if (item.getData() == null) {
				logger.warn("Not filling in the artifact data, because it wasn't set.");
				return;
			}

			// Folder data is unpacked into a directory with Exploder, and file data is copied into
			// a single file. Any other artifact subclass is rejected.
			if (pojo instanceof FolderArtifact) {
				FolderArtifact folderArtifact = (FolderArtifact) pojo;
				folderArtifact.setFile(LocalFile.valueOf(writeArtifactDataToWorkFolder(item)));
			} else if (pojo instanceof FileArtifact) {
				FileArtifact fileArtifact = (FileArtifact) pojo;
				fileArtifact.setFile(LocalFile.valueOf(writeArtifactDataToWorkFile(item)));
			} else {
				throw new IllegalArgumentException("Unknown subclass of " + Artifact.class + ": " + pojo.getClass());
			}
		}

		private void initDerivedArtifact(DerivedArtifact<? extends SourceArtifact> derivedArtifact) {
			if (derivedArtifact.getSourceArtifact() == null) {
				// No source artifact, no file to init.
				return;
			}
			// The replacer given to the artifact applies Mustache placeholder replacement, using
			// whatever resolution map initFile passes in.
			derivedArtifact.initFile(new PlaceholderReplacer() {
				public void replace(Reader in, Writer out, Map<String, String> resolution) {
					new MustachePlaceholderReplacer(resolution).replace(in, out);
				}
			});
			if (derivedArtifact.getFile() == null) {
				// The broken POJO is taken out of the cache, so a later lookup of the same id in
				// this context builds it again instead of returning this instance.
				convertedPojos.remove(derivedArtifact.getId());
				throw new Checks.IncorrectArgumentException("After initialization DeployedArtifact %s has not set a file, cannot deploy.",
						derivedArtifact.getId());
			}
		}

		private File writeArtifactDataToWorkFile(final ArtifactEntity item) {
			try {
				logger.debug("Writing data for artifact {} to temporary file in work directory {}", item.getId(), workDir);
				final File artifactDataWorkFile = getArtifactDataWorkFile(item);
				// The work file is opened only when the copy asks for its output stream. Its path
				// lies inside a newly created random directory.
				ByteStreams.copy(item.getData(), new OutputSupplier<OutputStream>() {
					@Override
					public OutputStream getOutput() throws IOException {
						return new FileOutputStream(artifactDataWorkFile);
					}
				});
				logger.debug("Wrote data for artifact {} to file {} in work directory", item.getId(), artifactDataWorkFile);
				return artifactDataWorkFile;
			} catch (IOException exc) {
				throw new RuntimeIOException("Cannot write artifact data to temporary file for artifact " + item.getId(), exc);
			}
		}

		private File writeArtifactDataToWorkFolder(final ArtifactEntity item) {
			try {
				logger.debug("Exploding folder artifact {} to temporary directory work directory {}", item.getId(), workDir);
				// The path returned is a not yet existing entry inside a fresh random directory,
				// named after the artifact's filename, and Exploder unpacks the data into it.
				final File artifactDataWorkDir = getArtifactDataWorkFile(item);
				Exploder.explode(item.getData(), artifactDataWorkDir);
				logger.debug("Exploded folder artifact {} to directory {} in work directory", item.getId(), artifactDataWorkDir);
				return artifactDataWorkDir;
			} catch (IOException exc) {
				throw new RuntimeIOException("Cannot write artifact data to temporary folder for artifact " + item.getId(), exc);
			}
		}

		private File getArtifactDataWorkFile(ArtifactEntity item) throws IOException {
			// Slashes are replaced so the id gives a single directory name. For example, id
			// "Applications/app/1.0" becomes "Applications_app_1.0", followed by the digits of a
			// random long.
			String baseDirName = item.getId().replace('/', '_');
			Random random = new Random();
			int tries = 0;
			// Up to 100 names that already exist are skipped before giving up. A failing mkdir
			// throws at once instead of retrying. Each created directory is recorded so destroy()
			// can delete it.
			while (tries < 100) {
				final File artifactDataWorkDir = new File(workDir, baseDirName + Math.abs(random.nextLong()));
				if (artifactDataWorkDir.exists()) {
					tries++;
				} else {
					if (!artifactDataWorkDir.mkdir()) {
						throw new IOException("Cannot create directory " + artifactDataWorkDir);
					}
					artifactDataWorkDirs.add(artifactDataWorkDir);
					// Only the directory is created here. The file or folder at this path is
					// written by the caller.
					return new File(artifactDataWorkDir, item.getFilename());
				}
			}
			throw new IllegalStateException("Cannot generate work dir for " + item);
		}

		/**
		 * Directories are deleted before the artifact files are repointed. Both lists are emptied,
		 * so the context can convert again afterwards.
		 */
		public void destroy() {
			deleteArtifactDataWorkDirs();
			setArtifactFileToPointToNonExistentFile();
		}

		private void deleteArtifactDataWorkDirs() {
			for (File dir : artifactDataWorkDirs) {
				try {
					GuavaFiles.deleteRecursively(dir);
				} catch (IOException exc) { // NOSONAR
					// A directory that cannot be deleted is logged, and the loop goes on to the
					// remaining ones.
					logger.warn("Cannot delete artifact data work dir " + dir, exc);
				}
			}
			artifactDataWorkDirs.clear();
		}

		private void setArtifactFileToPointToNonExistentFile() {
			for (ConfigurationItem pojo : convertedPojos.values()) {
				if (pojo instanceof Artifact) {
					((Artifact) pojo).setFile(NO_ARTIFACT_DATA_LOCATION);
				}
			}
			convertedPojos.clear();
		}

		@SuppressWarnings("unchecked")
		public <T extends ConfigurationItem> ConfigurationItemEntity toEntity(T pojo) {
			ConfigurationItemEntity entity;
			// Source artifacts get an ArtifactEntity so that their file data can be attached by
			// setData below.
			if (pojo instanceof SourceArtifact) {
				entity = new ArtifactEntity(pojo.getType());
			} else {
				entity = new ConfigurationItemEntity(pojo.getType());
			}
			entity.setId(pojo.getId());
			setProperties(pojo, entity);

			if (pojo instanceof SourceArtifact) {
				setData((SourceArtifact) pojo, (ArtifactEntity) entity);
			}

			return entity;
		}

		@SuppressWarnings("unchecked")
		public <F extends ConfigurationItem, G extends ConfigurationItemEntity> List<G> toEntity(List<F> pojos) {
			List<G> entities = Lists.newArrayList();
			for (F each : pojos) {
				entities.add((G) toEntity(each));
			}
			return entities;
		}

		private <T extends ConfigurationItem> void setProperties(T item, ConfigurationItemEntity entity) {
			// Properties come from the descriptor of the entity's type, which was just copied from
			// the POJO.
			for (PropertyDescriptor each : DescriptorRegistry.getDescriptor(entity.getType()).getPropertyDescriptors()) {
				putProperty(item, entity, each);
			}
		}

		private <T extends ConfigurationItem> void putProperty(T item, ConfigurationItemEntity entity, PropertyDescriptor propertyDescriptor) {
			Object valueForEntity = getValueFromPojo(item, propertyDescriptor);
			// Null results are not stored, so the entity has no value for that name. This matches
			// the reading side, which skips nulls.
			if (valueForEntity != null) {
				entity.addValue(propertyDescriptor.getName(), valueForEntity);
			}
		}

		private <T extends ConfigurationItem> Object getValueFromPojo(T pojo, PropertyDescriptor propertyDescriptor) {
			Object valueFromPojo = propertyDescriptor.get(pojo);
			return convertValueForEntity(propertyDescriptor, valueFromPojo);

		}

		@SuppressWarnings("unchecked")
		private Object convertValueForEntity(PropertyDescriptor propertyDescriptor, Object valueFromPojo) {
			Object valueForEntity = null;
			switch (propertyDescriptor.getKind()) {
				// A non-null password is stored through ensureEncrypted. A null or non-password
				// string falls through and is stored as its toString, or not at all when null.
				case STRING:
					if (valueFromPojo == null || !propertyDescriptor.isPassword()) {
						// fall through to default String handling when it is not a password
					} else {
						valueForEntity = PasswordObfuscator.ensureEncrypted(valueFromPojo.toString());
						break;
					}
				case BOOLEAN:
				case INTEGER:
				case ENUM:
					if (valueFromPojo != null) {
						valueForEntity = valueFromPojo.toString();
					}
					break;
				case SET_OF_STRING:
					// The set is stored as the same instance, not copied, unlike the CI and map
					// cases.
					valueForEntity = valueFromPojo;
					break;
				case CI:
					if (valueFromPojo != null) {
						valueForEntity = ((ConfigurationItem) valueFromPojo).getId();
					}
					break;
				case SET_OF_CI:
					// A null set of references becomes an empty set of ids, not null, so the
					// entity always gets a value for this property.
					Set<Object> referencedCis = (Set<Object>) valueFromPojo;
					Set<String> result = newHashSet();
					if (referencedCis != null) {
						for (Object each : referencedCis) {
							result.add(((ConfigurationItem) each).getId());
						}
					}
					valueForEntity = result;
					break;
				case MAP_STRING_STRING:
					Map<String, String> map = (Map<String, String>) valueFromPojo;
					// Returns directly, so a null map yields null and the property is skipped by
					// putProperty.
					return map != null ? Maps.<String, String> newHashMap(map) : null;
				default:
					throw new IllegalStateException("Should not end up here!");
			}
			return valueForEntity;
		}

		private <T extends SourceArtifact> void setData(T pojo, ArtifactEntity entity) {
			// Without a file, the entity gets neither a filename nor data.
			if (pojo.getFile() == null) {
				return;
			}

			entity.setFilename(pojo.getFile().getName());
			if (pojo instanceof FolderArtifact) {
				setFolderData((FolderArtifact) pojo, entity);
			} else if (pojo instanceof FileArtifact) {
				setFileData((FileArtifact) pojo, entity);
			} else {
				throw new IllegalArgumentException("Unknown subclass of " + SourceArtifact.class + ": " + pojo.getClass());
			}
		}

		private <T extends FolderArtifact> void setFolderData(final T item, ArtifactEntity entity) {

			try {
				OverthereFile file = item.getFile();

				// Only LocalFile is handled: the cast fails for any other file type. The whole
				// folder is packed into memory at once.
				byte[] implodedFolderData = Imploder.implode(((LocalFile) file).getFile());
				entity.setData(ByteStreams.newInputStreamSupplier(implodedFolderData));
			} catch (IOException exc) {
				throw new RuntimeIOException("Cannot read artifact folder data from " + item, exc);
			}

		}

		private <T extends FileArtifact> void setFileData(final T item, ArtifactEntity entity) {
			// The data is read from the POJO's file only when the entity's data is asked for, so
			// the file must still exist at that time, and each read opens a new stream.
			entity.setData(new InputSupplier<InputStream>() {
				@Override
				public InputStream getInput() throws IOException {
					return item.getFile().getInputStream();
				}
			});
		}
	}

	/**
	 * Converts a single POJO with a throwaway context. toEntity creates no work directories, so
	 * destroy here only clears that context's state.
	 */
	public <T extends ConfigurationItem> ConfigurationItemEntity toEntity(T pojo) {
		Context context = new Context();
		try {
			return context.toEntity(pojo);
		} finally {
			context.destroy();
		}
	}

	/**
	 * Must be called before afterPropertiesSet, which creates this directory.
	 */
	public void setWorkDir(File workDir) {
		this.workDir = workDir;
	}

	private static final Logger logger = LoggerFactory.getLogger(PojoConverter.class);

}
