/*
 * Converts configuration item entities read from the repository into typed POJOs and back, using
 * per-type descriptors to learn which properties exist and how to read or write each one. Each
 * conversion to POJOs runs inside a Context taken from getContext(). Its id-to-POJO map makes
 * repeated or circular references resolve to one object, and it also tracks which artifacts had
 * data written out. When converting to POJOs, artifact bytes become a temporary file in workDir or
 * an exploded folder, and Context.destroy() deletes them afterward. When converting to entities,
 * files and folders are read back into in-memory streams. setWorkDir has to be called before
 * afterPropertiesSet, which dereferences workDir to create it.
 */
package com.torrotro.deployit.plugin;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.ci.artifact.DeployableArtifact;
import com.torrotro.deployit.ci.artifact.Folder;
import com.torrotro.deployit.ci.mapping.KeyValuePair;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.reflect.ConfigurationItemDescriptor;
import com.torrotro.deployit.reflect.ConfigurationItemPropertyDescriptor;
import com.torrotro.deployit.repository.ArchetypeEntity;
import com.torrotro.deployit.repository.ArtifactEntity;
import com.torrotro.deployit.repository.ConfigurationItemEntity;
import com.torrotro.deployit.repository.RepositoryObjectEntity;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.service.importer.Exploder;
import com.torrotro.deployit.service.importer.Imploder;
import com.torrotro.deployit.typedescriptor.ConfigurationItemDescriptorRepositoryHolder;
import com.torrotro.deployit.typedescriptor.ConfigurationItemTypeDescriptorRepository;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Converts back and forth between configuration item POJOs and their representation used by the repository.
 */
public class PojoConverter implements InitializingBean {

    /**
     * Supplies the descriptor for an entity's type name, which decides the POJO class and the
     * properties to fill.
     */
    private final ConfigurationItemTypeDescriptorRepository descriptorRepository;

    /**
     * Used only to load referenced configuration items that the current Context has not converted
     * yet.
     */
    private final RepositoryService repositoryService;

    /**
     * Parent directory for temporary artifact data files; it is set through setWorkDir and created
     * in afterPropertiesSet.
     */
    private File workDir;

    /**
     * Placeholder value denoting a placeholder that is to be ignored.
     */
    public static final String IGNORE_PLACEHOLDER = "<ignore>";

    /**
     * Placeholder value denoting an empty value.
     */
    public static final String EMPTY_PLACEHOLDER = "<empty>";

    /**
     * Location stored in an artifact whose temporary data has been cleaned up.
     */
    public static final String NO_ARTIFACT_DATA_LOCATION = "no-artifact-data";

    /**
     * Only the two collaborators are injected here; workDir comes through its setter instead.
     */
    @Autowired
    public PojoConverter(final ConfigurationItemTypeDescriptorRepository descriptorRepository, final RepositoryService repositoryService) {
        this.descriptorRepository = descriptorRepository;
        this.repositoryService = repositoryService;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // mkdirs returns false both on failure and when the directory already exists, so the
        // exists check separates the two; only when neither holds is startup aborted.
        if (!workDir.mkdirs() && !workDir.exists()) {
            throw new RuntimeIOException("Cannot create work dir " + workDir);
        }
    }

    /**
     * Each call gives a new Context with an empty cache, so POJOs are never shared between
     * contexts; a caller that converted artifacts must call destroy on that same Context to remove
     * their temporary data.
     */
    public Context getContext() {
        return new Context();
    }
   
    /**
     * Holds the state of one conversion session; it is not synchronized, so one instance belongs
     * to one conversion at a time.
     */
    public class Context {

        /**
         * Keyed by entity id. It doubles as the cache for reference resolution and as the list of
         * objects whose artifact data destroy() later removes.
         */
        private Map<String, Object> convertedPojos = Maps.newHashMap();

        private Context() {
            // Force getContext() for correct usage.
        }

        /**
         * Convert the repository CI entity to a POJO.
         * 
         * @param <T> the type of the POJO
         * @param ci the repository CI
         * @return the converted POJO.
         */
        public <T> T toPojo(final ConfigurationItemEntity ci) {
            // A cache hit returns the very same object, so two properties pointing at one id share
            // a single POJO.
            if (convertedPojos.containsKey(ci.getId())) {
                logger.debug("Returning previously generated POJO for configuration item {}", ci.getId());
                return (T) convertedPojos.get(ci.getId());
            }
            logger.debug("Reading {}", ci.getId());
            final ConfigurationItemDescriptor descriptor = descriptorRepository.getDescriptorByType(ci.getConfigurationItemTypeName());
            final Object o = descriptor.newInstance();
            // The POJO is registered before any field is filled, so a reference that leads back to
            // this id finds the partly built object instead of recursing forever.
            storeReferenceToPojo(ci, o);
            fillLabel(o, ci, descriptor);
            // Archetype values are applied first and the entity's own values second. A value the
            // entity sets overrides the inherited one, and a value it lacks leaves the inherited
            // one in place, except for placeholders, which are always replaced.
            fillArchetypeFields(o, ci.getConfigurationItemArchetype(), descriptor);
            fillFields(o, ci, descriptor);
            // Artifact data is written last, after the fields are filled, so the POJO's type
            // already decides whether the data becomes a file or a folder.
            if (ci instanceof ArtifactEntity) {
                fillArtifactData(o, (ArtifactEntity) ci, descriptor);
            }

            return (T) o;
        }

        private void storeReferenceToPojo(final ConfigurationItemEntity entity, final Object pojo) {
            convertedPojos.put(entity.getId(), pojo);
        }

        public <F extends ConfigurationItemEntity, G> Collection<G> toPojo(final Collection<F> entities) {
            // Returns a lazy view, so each element is converted when read rather than here; thanks
            // to the cache, reading the same element again yields the same POJO.
            return Collections2.transform(entities, new Function<F, G>() {
                @Override
                public G apply(final F from) {
                    return (G) toPojo(from);
                }
            });
        }

        private void fillLabel(final Object o, final ConfigurationItemEntity ci, final ConfigurationItemDescriptor descriptor) {
            // The POJO's label is simply the entity id, so converting back with toEntity
            // reproduces the same id.
            descriptor.setLabelValueInConfigurationItem(o, ci.getId());
        }

        private void fillArchetypeFields(final Object o, final ArchetypeEntity ci, final ConfigurationItemDescriptor descriptor) {
            // Recursion reaches the most distant archetype first and ends at a null archetype, so
            // nearer archetypes overwrite values from farther ones.
            if (ci != null) {
                fillArchetypeFields(o, ci.getConfigurationItemArchetype(), descriptor);
                fillFields(o, ci, descriptor);
            }
        }

        private void fillFields(final Object o, final RepositoryObjectEntity ci, final ConfigurationItemDescriptor descriptor) {
            final ConfigurationItemPropertyDescriptor[] descriptors = descriptor.getPropertyDescriptors();
            for (final ConfigurationItemPropertyDescriptor propertyDescriptor : descriptors) {
                // The property whose name equals the descriptor's placeholders name is stored as a
                // list of key/value maps and needs its own handling; every other property goes
                // through the typed conversion.
                if (!propertyDescriptor.getName().equals(descriptor.getPlaceholdersName())) {
                    fillProperty(o, ci, propertyDescriptor);
                } else {
                    fillPlaceholders(o, ci, propertyDescriptor);
                }
            }
        }

        @SuppressWarnings("unchecked")
		private void fillPlaceholders(final Object o, final RepositoryObjectEntity ci,
				final ConfigurationItemPropertyDescriptor propertyDescriptor) {
			// Each stored placeholder is a map with "key" and "value" entries, as written by
			// putPlaceholders.
			final Collection<Map<String, String>> placeholders = (Collection<Map<String, String>>) ci
					.getValue(propertyDescriptor.getName());
			final ArrayList<Object> pojoPlaceholders = Lists.newArrayList();
			if (placeholders != null) {
				for (final Map<String, String> placeholder : placeholders) {
					final String key = placeholder.get("key");
					final String value = placeholder.get("value");
					// Example: {key=port, value=<empty>} becomes KeyValuePair(port, ""),
					// {key=host, value=<ignore>} is dropped, and any other value is copied as it
					// is.
					if (value.equals(IGNORE_PLACEHOLDER)) {
						// placeholder is ignored
						continue;
					}
					final KeyValuePair pair = new KeyValuePair(key, (value
							.equals(EMPTY_PLACEHOLDER)) ? "" : value);
					pojoPlaceholders.add(pair);
				}
			}
			// This runs even when nothing was stored, so the POJO then gets an empty list, which
			// overwrites any placeholders inherited from an archetype.
			propertyDescriptor.setPropertyValueInConfigurationItem(o,
					pojoPlaceholders);
		}

        private void fillProperty(final Object o, final RepositoryObjectEntity ci, final ConfigurationItemPropertyDescriptor propertyDescriptor) {
            final String propertyName = propertyDescriptor.getName();
            // The value read here is in repository form: strings for scalar types, collections of
            // ids or maps for the rest.
            final Object itemValue = ci.getValue(propertyName);
            fillPropertyValue(o, itemValue, propertyDescriptor);

        }

        private void fillPropertyValue(final Object o, final Object itemValue, final ConfigurationItemPropertyDescriptor propertyDescriptor) {
            Object value = null;

            // A missing value leaves the field as it was, keeping the POJO's default or a value
            // already filled from an archetype.
            if (itemValue == null) {
                return;
            }

            // Scalars arrive as strings and are parsed here. Boolean.valueOf is true only for
            // "true" in any letter case, so "yes" becomes false, and Integer.valueOf throws
            // NumberFormatException for "12a".
            switch (propertyDescriptor.getType()) {
                case STRING:
                    value = itemValue;
                    break;
                case BOOLEAN:
                    value = Boolean.valueOf((String) itemValue);
                    break;
                case INTEGER:
                    value = Integer.valueOf((String) itemValue);
                    break;
                case ENUM:
                    value = handleEnumValue(propertyDescriptor, (String) itemValue);
                    break;
                case LIST_OF_OBJECTS:
                    value = handleListOfObjects(propertyDescriptor, itemValue);
                    break;
                case SET_OF_STRINGS:
                    value = handleSetOfString(itemValue);
                    break;
                case CI:
                    logger.debug("Loading {} of {} with value {}", new Object[] { propertyDescriptor.getName(), o, itemValue });
                    // The stored value is the referenced item's id, which is turned into a POJO
                    // within this same Context.
                    value = handleConfigurationItem((String) itemValue);
                    break;
                case SET_OF_CIS:
                    logger.debug("Loading {} of {} with value {}", new Object[] { propertyDescriptor.getName(), o, itemValue });
                    value = handleSetofConfigurationItems((Collection<String>) itemValue);
                    break;
                case UNSUPPORTED:
                    // Descriptors are expected never to produce this type, so reaching it stops
                    // the conversion with an exception.
                    throw new IllegalStateException("An UNSUPPORTED PropertyDescriptor should not be present! Call in the bug-hunters!");
            }

            propertyDescriptor.setPropertyValueInConfigurationItem(o, value);
        }

        @SuppressWarnings({ "unchecked", "rawtypes" })
        private Set<String> handleSetOfString(final Object itemValue) {
            // An existing Set is reused as the same object. Any other Collection is copied into a
            // HashSet, so ["a","a","b"] becomes {a,b}, and a value that is not a collection is
            // rejected.
            if (itemValue instanceof Set) {
                return (Set<String>) itemValue;
            } else if (itemValue instanceof Collection) {
                return Sets.newHashSet((Collection) itemValue);
            } else {
                throw new IllegalStateException("Didn't get a Set of String or other Collection type.");
            }
        }

        @SuppressWarnings({ "rawtypes" })
        private Object handleSetofConfigurationItems(final Collection<String> ids) {
            // The result is a HashSet, so ids that resolve to POJOs counted as equal collapse into
            // one element.
            final Set<Object> result = Sets.newHashSet();
            for (final String id : ids) {
                result.add(handleConfigurationItem(id));
            }
            return result;
        }

        private Object handleConfigurationItem(final String id) {
            // A cached POJO avoids reading the repository again; otherwise the item is read fully
            // and converted recursively, and the conversion registers it in the cache.
            if (convertedPojos.containsKey(id)) {
                return convertedPojos.get(id);
            } else {
                final ConfigurationItemEntity ci = (ConfigurationItemEntity) repositoryService.readFully(id);
                return toPojo(ci);
            }
        }
        
        private List<Object> handleListOfObjects(final ConfigurationItemPropertyDescriptor propertyDescriptor, final Object itemValue) {
            final List<Object> result = Lists.newArrayList();

            // Each stored map becomes one new instance of the member class, filled property by
            // property; keys absent from the map leave those fields unset.
            for (final Map<String, String> each : (List<Map<String, String>>) itemValue) {
                Object o;
                try {
                    // Class.newInstance needs an accessible no-argument constructor, and any
                    // failure is rethrown as IllegalStateException carrying the original message.
                    o = propertyDescriptor.getCollectionMemberClass().newInstance();
                } catch (final Exception exc) {
                    throw new IllegalStateException("Unable to instantiate type " + propertyDescriptor.getCollectionMemberClassname() + ": " + exc.getMessage());
                }

                for (final ConfigurationItemPropertyDescriptor eachProp : propertyDescriptor.getListObjectPropertyDescriptors()) {
                    fillPropertyValue(o, each.get(eachProp.getName()), eachProp);
                }
                result.add(o);
            }
            return result;
        }

        @SuppressWarnings({ "unchecked", "rawtypes" })
        private Object handleEnumValue(final ConfigurationItemPropertyDescriptor propertyDescriptor, final String value) {
            final Class<Enum> propertyClass = (Class<Enum>) propertyDescriptor.getPropertyClass();
            // Enum.valueOf needs the exact constant name, so a stored "red" does not match a
            // constant RED and throws IllegalArgumentException.
            return Enum.valueOf(propertyClass, value);
        }

        private void fillArtifactData(final Object o, final ArtifactEntity ci, final ConfigurationItemDescriptor descriptor) {
            // An entity without data still gives a usable POJO whose location stays unset, which
            // destroy() then skips.
            if (ci.getData() == null) {
                logger.warn("Not filling in the artifact data, because it wasn't set.");
                return;
            }

            // Folder is tested first because a folder's data is an archive to explode into a
            // directory rather than bytes for a single file; any other kind of POJO gets no
            // location.
            if (o instanceof Folder) {
                final DeployableArtifact da = (DeployableArtifact) o;
                da.setLocation(writeArtifactDataToTemporaryFolder(ci).getPath());
            } else if (o instanceof DeployableArtifact) {
                final DeployableArtifact da = (DeployableArtifact) o;
                da.setLocation(writeArtifactDataToTemporaryFile(ci).getPath());
            }
        }

        private File writeArtifactDataToTemporaryFile(final ArtifactEntity ci) {
            try {
                logger.debug("Writing data for artifact {} to temporary file in work directory {}", ci.getId(), workDir);
                // The id becomes the temp file prefix with '/' replaced by '_', so
                // "Applications/app1" gives a name such as Applications_app1<random>.tmp in
                // workDir; createTempFile rejects prefixes shorter than three characters.
                final File artifactDataFile = File.createTempFile(ci.getId().replace('/', '_'), ".tmp", workDir);
                final FileOutputStream artifactDataOut = new FileOutputStream(artifactDataFile);
                // The nested finally blocks close the input before the output, and both are closed
                // even when the copy fails.
                try {
                    final InputStream artifactDataIn = ci.getData();
                    try {
                        IOUtils.copy(artifactDataIn, artifactDataOut);
                    } finally {
                        artifactDataIn.close();
                    }
                } finally {
                    artifactDataOut.close();
                }
                logger.debug("Wrote data for artifact {} to file {} in work directory", ci.getId(), artifactDataFile.getPath());
                return artifactDataFile;
            } catch (final IOException exc) {
                throw new RuntimeIOException("Cannot write artifact data to temporary file for artifact " + ci.getId(), exc);
            }
        }

        private File writeArtifactDataToTemporaryFolder(final ArtifactEntity ci) {
            try {
                final InputStream artifactDataIn = ci.getData();
                try {
                    logger.debug("Exploding folder artifact {} to temporary directory work directory {}", ci.getId(), workDir);
                    // The location reported afterward is whatever directory Exploder returns.
                    final File artifactDataFolder = Exploder.explode(artifactDataIn);
                    logger.debug("Exploded folder artifact {} to directory {} in work directory", ci.getId(), artifactDataFolder);
                    return artifactDataFolder;
                } finally {
                    // The data stream is closed whether or not explode succeeds.
                    artifactDataIn.close();
                }
            } catch (final IOException exc) {
                throw new RuntimeIOException("Cannot write artifact data to temporary folder for artifact " + ci.getId(), exc);
            }
        }

        /**
         * Remove all files and folders that have been temporarily created when converting configuration items to POJOs.
         */
        public void destroy() {
            // Only cached objects that are DeployableArtifacts with a location are touched,
            // because only those point at temporary data.
            for (final Object each : convertedPojos.values()) {
                if (each instanceof DeployableArtifact && ((DeployableArtifact) each).getLocation() != null) {
                    cleanupArtifactData((DeployableArtifact) each);
                }
            }
            // Clearing the cache means a later toPojo on this Context reads and converts
            // everything again from scratch.
            convertedPojos.clear();
        }

        private void cleanupArtifactData(final DeployableArtifact artifact) {
            // The location is reset to the marker before anything is deleted, so a second cleanup
            // of the same artifact does nothing even if this deletion fails.
            Checks.checkNotNull(artifact.getLocation(), "Location of artifact is null");
            if (NO_ARTIFACT_DATA_LOCATION.equals(artifact.getLocation())) {
                logger.debug("Not cleaning up artifact data for {} because it has already been cleaned up", artifact);
                return;
            }
            final File artifactData = new File(artifact.getLocation());
            artifact.setLocation(NO_ARTIFACT_DATA_LOCATION);
            // A missing path or a failed deletion is only logged, never thrown, so one leftover
            // file cannot stop the cleanup of the other artifacts.
            if (artifactData.exists()) {
                if (artifactData.isDirectory()) {
                    try {
                        logger.debug("Deleting artifact data folder {} for artifact {}", artifactData, artifact);
                        FileUtils.deleteDirectory(artifactData);
                        logger.debug("Deleted artifact data folder {} for artifact {}", artifactData, artifact);
                    } catch (final IOException exc) {
                        logger.warn("Cannot delete artifact data folder {} for artifact {} temporarily exported for {}", artifactData, artifact);
                    }
                } else {
                    logger.debug("Deleting artifact data file {} for artifact {}", artifactData, artifact);
                    if (!artifactData.delete()) {
                        logger.warn("Cannot delete artifact data file {} for artifact {} temporarily exported for {}", artifactData, artifact);
                    }
                    logger.debug("Deleted artifact data file {} for artifact {}", artifactData, artifact);
                }
            } else {
                logger.debug("Not cleaning up artifact data for artifact {} because the location {} no longer exists", artifactData);
            }
        }
        
        /**
         * Converts a POJO to a configuration item entity.
         * 
         * @param <T> type of POJO
         * @param item the POJO to convert to an entity
         * @return the entity representation of the POJO
         */

        public <T> ConfigurationItemEntity toEntity(final T item) {
            // The entity's type name is the POJO's class name, and DeployableArtifacts get an
            // ArtifactEntity so their data can be attached. This direction does not use the cache,
            // so converting the same POJO twice gives two separate entities.
            ConfigurationItemEntity entity;
            if (item instanceof DeployableArtifact) {
                entity = new ArtifactEntity(item.getClass().getName());
            } else {
                entity = new ConfigurationItemEntity(item.getClass().getName());
            }
            // The label is set first because the descriptor lookups below are driven by the
            // entity, and setData relies on the entity already being an ArtifactEntity.
            setLabel(item, entity);
            putProperties(item, entity);
            putPlaceholders(item,entity);
            if (item instanceof DeployableArtifact) {
                setData((DeployableArtifact) item, (ArtifactEntity) entity);
            }
            return entity;
        }

        /**
         * Converter POJOs to configuration item entities.
         * 
         * @param <F> type of input POJOs
         * @param <G> type of output entities
         * @param items the list of POJOs
         * @return the list of entities
         */
        public <F, G extends ConfigurationItemEntity> List<G> toEntity(final List<F> items) {
            // Converts eagerly in input order, unlike the lazy toPojo collection view.
            final List<G> entities = Lists.newArrayList();
            for (final F each : items) {
                entities.add((G) toEntity(each));
            }
            return entities;
        }

        private <T> void setLabel(final T pojo, final ConfigurationItemEntity entity) {
            // The descriptor is looked up from the entity through the static holder rather than
            // the injected repository.
            final String id = ConfigurationItemDescriptorRepositoryHolder.getDescriptor(entity).getLabelValueFromConfigurationItem(pojo);
            entity.setId(id);
        }

        private <T> void putProperties(final T item, final ConfigurationItemEntity entity) {
            for (final ConfigurationItemPropertyDescriptor each : ConfigurationItemDescriptorRepositoryHolder.getDescriptor(entity).getPropertyDescriptors()) {
                putProperty(item, entity, each);
            }
        }
        @SuppressWarnings("unchecked")
		private <T> void putPlaceholders(final T item, final ConfigurationItemEntity entity) {
			final ConfigurationItemDescriptor descriptor = ConfigurationItemDescriptorRepositoryHolder
			.getDescriptor(entity);
			final Field placeholderField = descriptor.getPlaceholdersField();
			// Types without a placeholders field produce no placeholder entry at all.
			if (placeholderField != null) {
				try {
					// Field.get throws IllegalAccessException when the field is not accessible;
					// that case is rethrown unchecked.
					final List<KeyValuePair> p = (List<KeyValuePair>) placeholderField
							.get(item);
					final List<Map<String, String>> placeholders = Lists
							.newArrayList();
					for (final KeyValuePair keyValuePair : p) {
						final Map<String, String> placeholder = Maps
								.newHashMap();
						placeholder.put("key", (String) keyValuePair.getKey());
						// Each pair is written as a {key, value} map, the same layout
						// fillPlaceholders reads back.
						placeholder.put("value", (String) keyValuePair
								.getValue());
						placeholders.add(placeholder);
					}
					entity.addValue(descriptor.getPlaceholdersName(),
							placeholders);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(
							"Should be able to access the placeholderField", e);
				}
			}
		}

        private <T> void putProperty(final T item, final ConfigurationItemEntity entity, final ConfigurationItemPropertyDescriptor propertyDescriptor) {
            final Object valueForEntity = getValue(item, propertyDescriptor);
            // Null values are left out, so the entity has no entry for them, which matches
            // fillPropertyValue skipping missing values.
            if (valueForEntity != null) {
                entity.addValue(propertyDescriptor.getName(), valueForEntity);
            }

        }

        @SuppressWarnings("unchecked")
        private <T> Object getValue(final T item, final ConfigurationItemPropertyDescriptor propertyDescriptor) {
            Object valueForEntity = null;
            // Scalars are stored by toString, so Integer 8080 becomes "8080" and an enum becomes
            // its toString. Objects that are CIs are stored by their label, and an UNSUPPORTED
            // type yields null and is not stored.
            switch (propertyDescriptor.getType()) {
                case STRING:
                case BOOLEAN:
                case INTEGER:
                case ENUM:
                    final Object valueFromItem = propertyDescriptor.getPropertyValueFromConfigurationItem(item);
                    if (valueFromItem != null) {
                        valueForEntity = valueFromItem.toString();
                    }
                    break;
                case LIST_OF_OBJECTS:
                    final List<Object> listOfObjects = (List<Object>) propertyDescriptor.getPropertyValueFromConfigurationItem(item);
                    // A null list still yields an empty list, so the entity always gets an entry
                    // for this property.
                    final List<Map<String, String>> listofObjects = Lists.newArrayList();
                    if (listOfObjects != null) {
                        final ConfigurationItemPropertyDescriptor[] nestedPropertyDescriptors = propertyDescriptor.getListObjectPropertyDescriptors();
                        for (final Object each : listOfObjects) {
                            final Map<String, String> objectValues = Maps.newHashMap();
                            for (final ConfigurationItemPropertyDescriptor eachProp : nestedPropertyDescriptors) {
                                // Nested values go through getValue again and are then stored by
                                // their toString; nested nulls are omitted from the map.
                                final Object propValue = getValue(each, eachProp);
                                if (propValue != null) {
                                    objectValues.put(eachProp.getName(), propValue.toString());
                                }
                            }
                            listofObjects.add(objectValues);
                        }
                    }
                    valueForEntity = listofObjects;
                    break;
                case SET_OF_STRINGS:
                    // The set is passed through as the same object, not a copy.
                    valueForEntity = propertyDescriptor.getPropertyValueFromConfigurationItem(item);
                    break;
                case CI:
                    final Object referencedCi = propertyDescriptor.getPropertyValueFromConfigurationItem(item);
                    if (referencedCi != null) {
                        valueForEntity = getLabelFromConfigurationItem(referencedCi);
                    }
                    break;
                case SET_OF_CIS:
                    // Each referenced item is reduced to its label; a null set yields an empty set
                    // that is still stored.
                    final Set<Object> referencedCis = (Set<Object>) propertyDescriptor.getPropertyValueFromConfigurationItem(item);
                    final Set<String> result = Sets.newHashSet();
                    if (referencedCis != null) {
                        for (final Object each : referencedCis) {
                            result.add(getLabelFromConfigurationItem(each));
                        }
                    }
                    valueForEntity = result;
                    break;
            }
            return valueForEntity;
        }

        private String getLabelFromConfigurationItem(final Object ci) {
            // The descriptor comes from the runtime class of the referenced object, so a subclass
            // instance is labelled by its own type's descriptor.
            final ConfigurationItemDescriptor referencedCiDescriptor = ConfigurationItemDescriptorRepositoryHolder.getDescriptorRepository().getDescriptorByClass(ci.getClass());
            return referencedCiDescriptor.getLabelValueFromConfigurationItem(ci);
        }

        private <T extends DeployableArtifact> void setData(final T item, final ConfigurationItemEntity entity) {
            // Without a location there is nothing to read, and the entity is left without data.
            if (item.getLocation() == null) {
                return;
            }

            if (item instanceof Folder) {
                setFolderData((Folder) item, (ArtifactEntity) entity);
            } else {
                setFileData(item, (ArtifactEntity) entity);
            }
        }

        private <T extends Folder> void setFolderData(final T item, final ArtifactEntity entity) {
            try {
                // The whole folder is imploded into one byte array held in memory before being
                // attached to the entity.
                final byte[] implodedFolderData = Imploder.implode(new File(item.getLocation()));
                entity.setData(new ByteArrayInputStream(implodedFolderData));
            } catch (final IOException exc) {
                throw new RuntimeIOException("Cannot read artifact folder data from " + item, exc);
            }
        }

        private <T extends DeployableArtifact> void setFileData(final T item, final ArtifactEntity entity) {
            try {
                final FileInputStream dataIn = new FileInputStream(item.getLocation());
                try {
                    // The file is read fully into memory, so the entity keeps no link to the file
                    // and the file can be deleted afterward.
                    final byte[] artifactData = IOUtils.toByteArray(dataIn);
                    entity.setData(new ByteArrayInputStream(artifactData));
                } finally {
                    dataIn.close();
                }
            } catch (final IOException exc) {
                throw new RuntimeIOException("Cannot read artifact file data from " + item, exc);
            }
        }

    }

    /**
     * Each call uses a new Context; converting to entities creates no temporary files, so no
     * destroy call is needed.
     */
    public <T> ConfigurationItemEntity toEntity(final T item) {
        return getContext().toEntity(item);
    }

    /**
     * The whole list shares one new Context, and the entities come back in the same order as the
     * POJOs.
     */
    public <F, G extends ConfigurationItemEntity> List<G> toEntity(final List<F> items) {
        return getContext().toEntity(items);
    }

    /**
     * Must be called before afterPropertiesSet, which dereferences workDir when it creates the
     * directory.
     */
    public void setWorkDir(final File workDir) {
        this.workDir = workDir;
    }

    private final static Logger logger = LoggerFactory.getLogger(PojoConverter.class);

}
