/*
 * Turns a package's MANIFEST.MF into repository entities. The main attributes must declare package
 * format 1.2 and give the application name and version. Each named section describes one artifact
 * or middleware resource, whose CI-Type short name is looked up in the type descriptor repository.
 * Ids are built by joining segments with "/": application id, version, then the last path segment
 * of the section name. Artifact files are handed to every importer that accepts their type, while
 * middleware resources take their property values from "CI-" attributes of their section.
 */
package com.torrotro.deployit.service.importer;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.ConfigurationItemRoot;
import com.torrotro.deployit.ci.Application;
import com.torrotro.deployit.ci.DeploymentPackage;
import com.torrotro.deployit.ci.MiddlewareResource;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.reflect.ConfigurationItemDescriptor;
import com.torrotro.deployit.reflect.ConfigurationItemPropertyDescriptor;
import com.torrotro.deployit.repository.ArtifactEntity;
import com.torrotro.deployit.repository.ConfigurationItemEntity;
import com.torrotro.deployit.repository.ConfigurationItemValues;
import com.torrotro.deployit.typedescriptor.ConfigurationItemDescriptorRepositoryHolder;
import com.torrotro.deployit.typedescriptor.ConfigurationItemTypeDescriptorRepository;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnpackedPackageManifestImporter {

    public static final String PACKAGE_FORMAT_VERSION_ATTRIBUTE_NAME = "Deployit-Package-Format-Version";
    public static final String PACKAGE_FORMAT_VERSION_NUMBER = "1.2";
    public static final String APPLICATION_ATTRIBUTE_NAME = "CI-Application";
    public static final String VERSION_ATTRIBUTE_NAME = "CI-Version";
    public static final String TYPE_ATTRIBUTE_NAME = "CI-Type";
    public static final String NAME_ATTRIBUTE_NAME = "CI-Name";
    public static final String NAMESPACE_SEPARATOR = "/";
    private static final String CI = "CI-";

    /**
     * The stream is closed in finally whether or not parsing succeeds; an IOException is rethrown
     * unchecked with the file path in the message.
     */
    public static Manifest readManifest(File manifestFile) {
        Manifest manifest;
        InputStream in = null;
        try {
            in = new FileInputStream(manifestFile);
            manifest = new Manifest(in);
        } catch (IOException exception) {
            throw new RuntimeIOException("Cannot read manifest file " + manifestFile, exception);
        } finally {
            IOUtils.closeQuietly(in);
        }
        return manifest;
    }

    /**
     * Checks the format version first, so a package in another format fails before any entity is
     * built.
     */
    public static ConfigurationItemEntity createApplicationEntity(Manifest manifest) {
        Attributes mainAttributes = manifest.getMainAttributes();
        verifyPackageFormatVersion(mainAttributes);
        ConfigurationItemEntity applicationEntity = new ConfigurationItemEntity(Application.class.getName());
        applicationEntity.setId(ConfigurationItemRoot.APPLICATIONS, getApplicationName(manifest));
        return applicationEntity;
    }

    public static ConfigurationItemEntity createDeploymentPackageEntity(Manifest manifest, ConfigurationItemEntity applicationEntity) {
        Attributes mainAttributes = manifest.getMainAttributes();
        verifyPackageFormatVersion(mainAttributes);
        String packageVersion = getApplicationVersion(manifest);
        ConfigurationItemEntity deploymentPackageEntity = new ConfigurationItemEntity(DeploymentPackage.class.getName());
        // For example, with version "1.0" the package id is the application id followed by "/1.0";
        // the version is also kept as the "version" value.
        deploymentPackageEntity.setId(applicationEntity.getId() + NAMESPACE_SEPARATOR + packageVersion);
        deploymentPackageEntity.addValue("version", packageVersion);
        return deploymentPackageEntity;
    }

    protected static String getApplicationName(Manifest manifest) {
        return getAttribute(manifest, APPLICATION_ATTRIBUTE_NAME);
    }

    protected static String getApplicationVersion(Manifest manifest) {
        return getAttribute(manifest, VERSION_ATTRIBUTE_NAME);
    }

    /**
     * A missing attribute gives null, which trim keeps as null; isBlank then rejects null, empty
     * and whitespace-only values alike.
     */
    private static String getAttribute(Manifest manifest, String attributeName) {
        String attributeValue = StringUtils.trim(manifest.getMainAttributes().getValue(attributeName));
        if (StringUtils.isBlank(attributeValue)) {
            throw new ImporterException("Deployment package does not declare the " + attributeName + " main attribute");
        }
        return attributeValue;
    }

    protected static void verifyPackageFormatVersion(Attributes mainAttributes) {
        String packageFormatVersion = StringUtils.trim(mainAttributes.getValue(PACKAGE_FORMAT_VERSION_ATTRIBUTE_NAME));
        // A missing header is reported as "unspecified"; the check is an exact match after
        // trimming, so " 1.2 " passes but "1.20" or "1.2.0" fail.
        if (packageFormatVersion == null) packageFormatVersion = "unspecified";
        if (!PACKAGE_FORMAT_VERSION_NUMBER.equals(packageFormatVersion)) {
            throw new ImporterException("Deployment package does not have the right " + PACKAGE_FORMAT_VERSION_ATTRIBUTE_NAME + " header value (actual: " + packageFormatVersion + " expected: " + PACKAGE_FORMAT_VERSION_NUMBER + ")");
        }
    }

    /**
     * Returns false for a section without CI-Type, but an unknown type throws here rather than
     * falling back to the artifact path.
     */
    public static boolean isMiddlewareResource(Map.Entry<String, Attributes> entry) {
        String configurationItemTypeShortName = StringUtils.trim(entry.getValue().getValue(TYPE_ATTRIBUTE_NAME));
        String entryName = StringUtils.trim(entry.getKey());
        if (configurationItemTypeShortName == null) {
            return false;
        }
        ConfigurationItemDescriptor configurationItemDescriptor = getDescriptorForConfigurationItemShortName(entryName, configurationItemTypeShortName);

        return configurationItemDescriptor.getInterfaces().contains(MiddlewareResource.class.getName());
    }

    /**
     * Entities are built from the section, then the artifact file is checked and given to matching
     * importers. For example, section "lib/app.war" with no CI-Name gets the artifact name "app"
     * and an id ending in "/app.war".
     */
    public static ArtifactEntity createArtifactEntity(ConfigurationItemEntity configurationItem, File packageToImportFile, Map.Entry<String, Attributes> entry, List<DeployableArtifactImporter> artifactImporters) {
        final String entryName = StringUtils.trim(entry.getKey());
        Attributes entryAttributes = entry.getValue();
        String configurationItemTypeShortName = readCIShortType(entryAttributes, entryName);
        String artifactName = readCIName(entryAttributes, entryName);

        ConfigurationItemDescriptor configurationItemDescriptor = getDescriptorForConfigurationItemShortName(entryName, configurationItemTypeShortName);
        ArtifactEntity artifact = new ArtifactEntity(configurationItemDescriptor.getType());
        artifact.setId(configurationItem.getId() + NAMESPACE_SEPARATOR + extractArtifactNameFromPath(entryName));
        ConfigurationItemValues.set(artifact, ConfigurationItemValues.ARTIFACT_NAME, artifactName);
        artifact.addValue("location", "jcr://" + artifact.getId());

        File artifactFile = new File(packageToImportFile, entryName);
        // A section name such as "../../etc/passwd" resolves outside the exploded package and is
        // rejected before any importer reads the file.
        if (!isWithinDirectory(packageToImportFile, artifactFile)) {
            throw new ImporterException("Could not import Name: %s because it refers to a location outside the package", entryName);
        }
        // No break after a match: every importer that accepts the type processes the same
        // artifact, and if none does, no file content is imported.
        for (DeployableArtifactImporter importer : artifactImporters) {
            if (importer.canHandle(configurationItemDescriptor)) {
                importer.importArtifact(artifact, artifactFile, configurationItemDescriptor);
            }
        }

        return artifact;
    }

    /**
     * Same containment rule as in the service: normalized absolute paths, null treated as outside,
     * and a trailing separator on the base.
     */
    private static boolean isWithinDirectory(File directory, File file) {
        File base = directory == null ? new File("") : directory;
        String basePath = FilenameUtils.normalize(base.getAbsolutePath());
        String filePath = FilenameUtils.normalize(file.getAbsolutePath());
        if (basePath == null || filePath == null) {
            return false;
        }
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }

    /**
     * Splits only on "/". For example, "conf/app.properties" gives "app.properties", "app.war"
     * comes back whole, and "conf/" throws because nothing follows the slash.
     */
    private static String extractArtifactNameFromPath(String path) {
        int index = path.lastIndexOf("/");
        if (index > -1) {
            if (++index >= path.length()) {
                throw new ImporterException("Could not determine artifact Name: %s because entry ends with '/'", path);
            }
            return path.substring(index);
        }
        return path;
    }

    private static String readCIShortType(Attributes entryAttributes, String entryName) {
        String configurationItemTypeShortName = StringUtils.trim(entryAttributes.getValue(TYPE_ATTRIBUTE_NAME));
        if (configurationItemTypeShortName == null) {
            throw new ImporterException("Could not import Name: %s because of missing %s entry in MANIFEST.MF", entryName, TYPE_ATTRIBUTE_NAME);
        }
        return configurationItemTypeShortName;
    }

    /**
     * A blank or missing CI-Name falls back to the base name of the path without extension, so
     * "lib/app.war" gives "app".
     */
    private static String readCIName(Attributes entryAttributes, String fallbackPath) {
        String artifactName = StringUtils.trim(entryAttributes.getValue(NAME_ATTRIBUTE_NAME));
        if (StringUtils.isBlank(artifactName)) {
            artifactName = FilenameUtils.getBaseName(fallbackPath);
        }
        return artifactName;
    }

    /**
     * Fails with the section name and short type when no descriptor is registered for that short
     * name.
     */
    private static ConfigurationItemDescriptor getDescriptorForConfigurationItemShortName(String entryName, String configurationItemTypeShortName) {
        ConfigurationItemTypeDescriptorRepository typeDescriptorRepository = ConfigurationItemDescriptorRepositoryHolder.getDescriptorRepository();
        ConfigurationItemDescriptor configurationItemDescriptor = typeDescriptorRepository.getDescriptorByShortName(configurationItemTypeShortName);
        if (configurationItemDescriptor == null) {
            throw new ImporterException("Could not import Name: %s because %s is not a known CI type", entryName, configurationItemTypeShortName);
        }
        return configurationItemDescriptor;
    }

    /**
     * Gets the same id scheme as artifacts, but no file is read; its values come only from
     * manifest attributes.
     */
    public static ConfigurationItemEntity createMiddlewareResourceEntity(ConfigurationItemEntity deploymentPackage, File explodedPackage, Map.Entry<String, Attributes> entry) {
        final String entryName = StringUtils.trim(entry.getKey());
        Attributes entryAttributes = entry.getValue();
        String configurationItemTypeShortName = readCIShortType(entryAttributes, entryName);

        ConfigurationItemDescriptor configurationItemDescriptor = getDescriptorForConfigurationItemShortName(entryName, configurationItemTypeShortName);
        ConfigurationItemEntity resource = new ConfigurationItemEntity(configurationItemDescriptor.getType());
        resource.setId(deploymentPackage.getId() + NAMESPACE_SEPARATOR + extractArtifactNameFromPath(entryName));
        fillAttributes(resource, configurationItemDescriptor, entryAttributes);
        return resource;
    }

    private static void fillAttributes(ConfigurationItemEntity resource, ConfigurationItemDescriptor configurationItemDescriptor, Attributes entryAttributes) {
        for (ConfigurationItemPropertyDescriptor propertyDescriptor : configurationItemDescriptor.getPropertyDescriptors()) {
            String name = propertyDescriptor.getName();
            switch (propertyDescriptor.getType()) {
                case BOOLEAN:
                case INTEGER:
                case STRING:
                case ENUM:
                    // Values are copied as raw strings from "CI-" plus the property name, for
                    // example "CI-port" for property "port"; an absent attribute leaves the
                    // property unset.
                    String value = entryAttributes.getValue(CI + name);
                    if (value != null) {
                        resource.addValue(name, value);
                    }
                    break;
                case LIST_OF_OBJECTS:
                    List<Map<String, String>> objects = handleListOfObjects(propertyDescriptor, entryAttributes);
                    // An empty list is not stored, so the property stays unset rather than set to
                    // an empty list.
                    if (objects.size() > 0) {
                        resource.addValue(name, objects);
                    }
                    break;
                // These types are only logged; any type not named in the switch is skipped with no
                // effect.
                case CI:
                case SET_OF_CIS:
                    logger.warn("Currently not supported {} of type {}", propertyDescriptor.getName(), propertyDescriptor.getType());
            }
        }
    }

    /**
     * Attributes prefixed "CI-<property>-Entry" are grouped by entry number into one map each.
     * Only fields named by the list object descriptors are kept, and a group with none of them is
     * dropped.
     */
    private static List<Map<String, String>> handleListOfObjects(ConfigurationItemPropertyDescriptor propertyDescriptor, Attributes entryAttributes) {
        String name = CI + propertyDescriptor.getName() + "-Entry";
        List<Map<String, String>> objects = Lists.newArrayList();
        Map<String, Map<String, String>> keyValues = gatherObjectEntriesFromAttributes(entryAttributes, name);

        // Entry numbers are sorted as strings, so "10" comes before "2".
        for (String key : new TreeSet<String>(keyValues.keySet())) {
            Map<String, String> values = keyValues.get(key);
            Map<String, String> object = Maps.newHashMap();
            ConfigurationItemPropertyDescriptor[] listObjectDescriptors = propertyDescriptor.getListObjectPropertyDescriptors();
            for (ConfigurationItemPropertyDescriptor listObjectDescriptor : listObjectDescriptors) {
                final String descriptorName = listObjectDescriptor.getName();
                if (values.get(descriptorName) != null) {
                    object.put(descriptorName, values.get(descriptorName));
                }
            }
            if (object.size() > 0) {
                objects.add(object);
            }
        }

        return objects;
    }

    /**
     * For property "servers", attribute "CI-servers-EntryHost-1" with value " a " gives entry "1"
     * holding field "host" mapped to "a".
     */
    private static Map<String, Map<String, String>> gatherObjectEntriesFromAttributes(Attributes entryAttributes, String name) {
        final Map<String, Map<String, String>> keyValues = Maps.newLinkedHashMap();
        for (Map.Entry<Object, Object> entry : entryAttributes.entrySet()) {
            String key = entry.getKey().toString().trim();
            if (key.startsWith(name) && entryAttributes.getValue(key) != null) {
                String entryKey = key.substring(name.length());
                // The part after the prefix must be "<Field>-<number>"; a key lacking the dash
                // fails the whole import.
                if (entryKey.indexOf('-') < 0) {
                    throw new ImporterException("Could not import attribute %s because it has no '-' before the entry number", key);
                }
                String entryNumber = entryKey.substring(entryKey.indexOf('-') + 1);
                // The split is at the first dash, and the field name is uncapitalized so "Host"
                // matches a descriptor named "host".
                entryKey = StringUtils.uncapitalize(entryKey.substring(0, entryKey.indexOf('-')));
                Map<String, String> properties = keyValues.get(entryNumber);
                if (properties == null) {
                    properties = Maps.newHashMap();
                    keyValues.put(entryNumber, properties);
                }
                String entryValue = ((String) entry.getValue()).trim();
                properties.put(entryKey, entryValue);
            }
        }
        return keyValues;
    }

    private static final Logger logger = LoggerFactory.getLogger(UnpackedPackageManifestImporter.class);
}
