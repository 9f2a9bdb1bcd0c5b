/*
 * Turns the manifest of an unpacked deployment package into configuration-item entities.
 * readManifest loads the file, and createApplicationEntity and createDeploymentPackageEntity first
 * require format version 1.2, then build the application and the package, with the package id
 * nested under the application id. Each named manifest section is a separate entry:
 * isMiddlewareResource sorts it by its CI-Type, and the create methods look up the type descriptor
 * by short name, take the id from the entry name's last path segment, and copy CI-prefixed
 * attributes into entity values through fillAttributes. Artifacts are also handed to every
 * matching DeployableArtifactImporter along with their file inside the package directory. Problems
 * surface as ImporterException or RuntimeIOException.
 */
package com.torrotro.deployit.service.importer;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.ConfigurationItemRoot;
import com.torrotro.deployit.ci.Application;
import com.torrotro.deployit.ci.DeploymentPackage;
import com.torrotro.deployit.ci.MiddlewareResource;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.reflect.ConfigurationItemDescriptor;
import com.torrotro.deployit.reflect.ConfigurationItemPropertyDescriptor;
import com.torrotro.deployit.repository.ArtifactEntity;
import com.torrotro.deployit.repository.ConfigurationItemEntity;
import com.torrotro.deployit.typedescriptor.ConfigurationItemDescriptorRepositoryHolder;
import com.torrotro.deployit.typedescriptor.ConfigurationItemTypeDescriptorRepository;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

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

	/**
	 * Separator used to cut an entry path down to its last segment, which becomes the entity name.
	 */
	public static final String NAMESPACE_SEPARATOR = "/";
    /**
     * Prefix that a property name gets to form its manifest attribute name, so property "port" is
     * read from "CI-port".
     */
    private static final String CI = "CI-";

	public static Manifest readManifest(File manifestFile) {
        // Starts as null so the finally block can still call closeQuietly when the FileInputStream
        // constructor itself fails.
        InputStream in = null;
        Manifest manifest;
        try {
            in = new FileInputStream(manifestFile);
            manifest = new Manifest(in);
        } catch (IOException exception) {
            // Wraps the checked IOException in an unchecked one, so callers do not declare it.
            throw new RuntimeIOException("Cannot read manifest file " + manifestFile, exception);
        } finally {
            IOUtils.closeQuietly(in);
        }

        return manifest;
    }

	public static ConfigurationItemEntity createApplicationEntity(Manifest manifest) {
		Attributes mainAttributes = manifest.getMainAttributes();
		// Checked before the name is read, so a package in the wrong format is rejected even when
		// it has a CI-Application value.
		verifyPackageFormatVersion(mainAttributes);

        ConfigurationItemEntity applicationEntity = new ConfigurationItemEntity(Application.class.getName());
        // getApplicationName throws when CI-Application is missing or blank, so no entity with an
        // empty id is built.
        applicationEntity.setId(ConfigurationItemRoot.APPLICATIONS, getApplicationName(manifest));

        return applicationEntity;
	}

	public static ConfigurationItemEntity createDeploymentPackageEntity(Manifest manifest, ConfigurationItemEntity applicationEntity) {
		Attributes mainAttributes = manifest.getMainAttributes();
		verifyPackageFormatVersion(mainAttributes);

        String packageVersion = getApplicationVersion(manifest);

        ConfigurationItemEntity deploymentPackageEntity = new ConfigurationItemEntity(DeploymentPackage.class.getName());
		// The package is named by its version under the application's id; the same version string
		// is also stored as the "version" value below.
		deploymentPackageEntity.setId(applicationEntity.getId(), packageVersion);
		deploymentPackageEntity.addValue("version", packageVersion);

		return deploymentPackageEntity;
	}

	protected static String getApplicationName(Manifest manifest) {
		return getAttribute(manifest, APPLICATION_ATTRIBUTE_NAME);
	}

    protected static String getApplicationVersion(Manifest manifest) {
        return getAttribute(manifest, VERSION_ATTRIBUTE_NAME);
    }

    private static String getAttribute(Manifest manifest, String attributeName) {
        // StringUtils.trim returns null for a missing attribute, and isBlank then treats null,
        // empty and all-whitespace values alike.
        String attributeValue = StringUtils.trim(manifest.getMainAttributes().getValue(attributeName));
        if (StringUtils.isBlank(attributeValue)) {
            throw new ImporterException("Deployment package does not declare the " + attributeName + " main attribute");
        }
        return attributeValue;
    }

    protected static void verifyPackageFormatVersion(Attributes mainAttributes) {
		String packageFormatVersion = StringUtils.trim(mainAttributes.getValue(PACKAGE_FORMAT_VERSION_ATTRIBUTE_NAME));
		// A missing header becomes "unspecified" only so the error message names something; it
		// still fails the check below.
		if (packageFormatVersion == null) {
			packageFormatVersion = "unspecified";
		}
        // Exact string comparison after trimming, so "1.2.0" or "1.20" are rejected just like a
        // missing header.
        if (!PACKAGE_FORMAT_VERSION_NUMBER.equals(packageFormatVersion)) {
            throw new ImporterException("Deployment package does not have the right " + PACKAGE_FORMAT_VERSION_ATTRIBUTE_NAME + " header value"
                    + " (actual: " + packageFormatVersion + " expected: " + PACKAGE_FORMAT_VERSION_NUMBER + ")");
		}
	}

	public static boolean isMiddlewareResource(Map.Entry<String, Attributes> entry) {
		String configurationItemTypeShortName = StringUtils.trim(entry.getValue().getValue(TYPE_ATTRIBUTE_NAME));
		String entryName = StringUtils.trim(entry.getKey());
		// An entry without CI-Type is reported as not a resource here, whereas readCIShortType
		// throws for the same case.
		if(configurationItemTypeShortName == null) {
			return false;
        }

		// Throws ImporterException for an unknown short type, so a misspelled CI-Type stops
		// classification rather than returning false.
		ConfigurationItemDescriptor configurationItemDescriptor = getDescriptorForConfigurationItemShortName(
				entryName, configurationItemTypeShortName);
		// Decided only by whether the descriptor's interface names include MiddlewareResource's
		// class name.
		return configurationItemDescriptor.getInterfaces().contains(MiddlewareResource.class.getName());
	}


	public static ArtifactEntity createArtifactEntity(ConfigurationItemEntity configurationItem, File packageToImportFile, Map.Entry<String, Attributes> entry, List<DeployableArtifactImporter> artifactImporters) {
		String entryName = StringUtils.trim(entry.getKey());
		Attributes entryAttributes = entry.getValue();
		// CI-Type is required here, so this must only be called for entries that carry one.
		String configurationItemTypeShortName = readCIShortType(entryAttributes, entryName);
		ConfigurationItemDescriptor configurationItemDescriptor = getDescriptorForConfigurationItemShortName(entryName, configurationItemTypeShortName);

        ArtifactEntity artifact = new ArtifactEntity(configurationItemDescriptor.getType());

        String baseId = configurationItem.getId();
        // The entry name's last segment becomes the artifact name under the configuration item's
        // id: "lib/app.war" gives "app.war".
        artifact.setId(baseId, extractArtifactNameFromPath(entryName));
        artifact.addValue("location", "jcr://" + artifact.getId());
		
		// Resolves the entry inside the package directory before any importer touches it, so an
		// entry pointing outside the directory fails first.
		File artifactFile = resolveEntryFile(packageToImportFile, entryName);
        // Every importer whose canHandle accepts the descriptor is called, in list order, so more
        // than one importer may act on the same artifact.
        for (DeployableArtifactImporter importer : artifactImporters) {
            if (importer.canHandle(configurationItemDescriptor)) {
                importer.importArtifact(artifact, artifactFile, configurationItemDescriptor);
            }
        }

        // Attribute values are filled in after the importers have run, and CI references are
        // resolved against the same base id.
        fillAttributes(artifact, configurationItemDescriptor, entryAttributes, baseId);

		return artifact;
	}

	/**
	 * Builds baseDir/entryName and throws unless its canonical path is baseDir itself or lies
	 * below it.
	 */
	private static File resolveEntryFile(File baseDir, String entryName) {
		File file = new File(baseDir, entryName);
		try {
			// Canonical paths resolve ".." segments and symbolic links, so "../other/x" is judged
			// by where it really points.
			String basePath = baseDir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// Appending the separator stops a sibling such as "/pkg2/x" from passing the prefix
			// test for base "/pkg".
			String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			if (!filePath.equals(basePath) && !filePath.startsWith(basePrefix)) {
				throw new ImporterException("Could not import Name: %s because it refers to a file outside the package", entryName);
			}
		} catch (IOException exception) {
			throw new RuntimeIOException("Cannot resolve file " + file, exception);
		}
		return file;
	}

	private static String extractArtifactNameFromPath(String path) {
        // Example "a/b/c.war": lastIndexOf gives 3, the index becomes 4 and the result is "c.war";
        // a path with no "/" is returned whole.
        int index = path.lastIndexOf(NAMESPACE_SEPARATOR);
        if (index > -1) {
            index++;
			// A path ending in "/", such as "a/b/", would give an empty name, so it is rejected
			// instead.
			if(index >= path.length()) {
				throw new ImporterException("Could not determine artifact Name: %s because entry ends with '/'", path);
			}
			return path.substring(index);
        }
        return path;
    }

	/**
	 * Same trimmed CI-Type read as isMiddlewareResource, but a missing value throws naming the
	 * entry.
	 */
	private static String readCIShortType(Attributes entryAttributes, String entryName) {
		String configurationItemTypeShortName = StringUtils.trim(entryAttributes.getValue(TYPE_ATTRIBUTE_NAME));
		if(configurationItemTypeShortName == null) {
			throw new ImporterException("Could not import Name: %s because of missing %s entry in MANIFEST.MF",
					entryName, TYPE_ATTRIBUTE_NAME);
		}
		return configurationItemTypeShortName;
	}

	private static ConfigurationItemDescriptor getDescriptorForConfigurationItemShortName(
			String entryName, String configurationItemTypeShortName) {
		// The descriptor repository comes from the static holder, which must already hold it when
		// entries are imported.
		ConfigurationItemTypeDescriptorRepository typeDescriptorRepository = ConfigurationItemDescriptorRepositoryHolder.getDescriptorRepository();
		ConfigurationItemDescriptor configurationItemDescriptor = typeDescriptorRepository.getDescriptorByShortName(configurationItemTypeShortName);
        if (configurationItemDescriptor == null) {
	        throw new ImporterException("Could not import Name: %s because %s is not a known CI type",
	                entryName, configurationItemTypeShortName);
        }
		return configurationItemDescriptor;
	}

	/**
	 * Works like createArtifactEntity but calls no importers and sets no location; the resource is
	 * named by its entry's last segment under the deployment package's id.
	 */
	public static ConfigurationItemEntity createMiddlewareResourceEntity(ConfigurationItemEntity deploymentPackage, File explodedPackage, Map.Entry<String, Attributes> entry) {
        String entryName = StringUtils.trim(entry.getKey());
        Attributes entryAttributes = entry.getValue();
        String configurationItemTypeShortName = readCIShortType(entryAttributes, entryName);
		ConfigurationItemDescriptor configurationItemDescriptor = getDescriptorForConfigurationItemShortName(entryName, configurationItemTypeShortName);
		
		ConfigurationItemEntity resource = new ConfigurationItemEntity(configurationItemDescriptor.getType());

        String baseId = deploymentPackage.getId();
        resource.setId(baseId, extractArtifactNameFromPath(entryName));

        fillAttributes(resource, configurationItemDescriptor, entryAttributes, baseId);

        return resource;
	}

    private static void fillAttributes(ConfigurationItemEntity entity, ConfigurationItemDescriptor configurationItemDescriptor, Attributes entryAttributes, final String baseId) {
        // Each declared property is looked up in the entry's attributes; properties absent from
        // the manifest are left unset rather than emptied.
        for (ConfigurationItemPropertyDescriptor propertyDescriptor : configurationItemDescriptor.getPropertyDescriptors()) {
            String name = propertyDescriptor.getName();
            switch (propertyDescriptor.getType()) {
                case BOOLEAN:
                case INTEGER:
                case STRING:
                case ENUM:
                    // Scalar types are stored as the raw attribute string; no parsing or type
                    // check happens here.
                    String value = entryAttributes.getValue(CI + name);
                    if (value != null) {
                        entity.addValue(name, value);
                    }
                    break;
                case CI:
                    // A CI reference is made relative to the base id: "CI-server: web" with base
                    // id B stores "B/web".
                    String ci = entryAttributes.getValue(CI + name);
                    if (ci != null) {
                        entity.addValue(name, baseId + "/" + ci);
                    }
                    break;
                case LIST_OF_OBJECTS:
                    final List<Map<String, String>> objects = handleListOfObjects(propertyDescriptor, entryAttributes);
                    // Empty collections are not added, so a property with no matching attributes
                    // stays unset.
                    if (!objects.isEmpty()) {
                        entity.addValue(name, objects);
                    }
                    break;
                case SET_OF_STRINGS:
                    final Set<String> strings = handleSetOfStrings(propertyDescriptor, entryAttributes);
                    if (!strings.isEmpty()) {
                        entity.addValue(name, strings);
                    }
                    break;
                case SET_OF_CIS:
                    // Each member of the string set is prefixed like a single CI reference, so
                    // "db" becomes baseId + "/db".
                    final Set<String> cis = new HashSet<String>(Collections2.transform(
                        handleSetOfStrings(propertyDescriptor, entryAttributes), new Function<String, String>() {
                            @Override
                            public String apply(String from) {
                                return baseId + "/" + from;
                            }
                        }));
                    if(!cis.isEmpty()) {
                        entity.addValue(name, cis);
                    }
                    break;
                // Property types without a case here are not read from the manifest at all.
                default:
                    break;
            }
        }
    }

    /**
     * Collects, as a set, the trimmed values of every attribute whose name starts with
     * "CI-<name>-EntryValue", for example "CI-tags-EntryValue-1" and "CI-tags-EntryValue-2".
     * Duplicate values collapse into one, and the prefix test is case-sensitive on the name as
     * written in the manifest.
     */
    private static Set<String> handleSetOfStrings(ConfigurationItemPropertyDescriptor propertyDescriptor, Attributes entryAttributes) {
        String key = CI + propertyDescriptor.getName() + "-EntryValue";
        Set<String> strings = Sets.newHashSet();
        for (Map.Entry<Object,Object> entry : entryAttributes.entrySet()) {
            if (entry.getKey().toString().trim().startsWith(key)) {
                strings.add(entry.getValue().toString().trim());
            }
        }
        return strings;
    }

    /**
     * Builds one map per entry number, visiting entry numbers in string order from a TreeSet, so
     * "10" comes before "2". Only fields declared by the list-object descriptors are kept, and an
     * entry with none of them is dropped.
     */
    private static List<Map<String, String>> handleListOfObjects(ConfigurationItemPropertyDescriptor propertyDescriptor, Attributes entryAttributes) {
        final String name = CI + propertyDescriptor.getName() + "-Entry";
        final List<Map<String,String>> objects = Lists.newArrayList();
        Map<String, Map<String, String>> keyValues = gatherObjectEntriesFromAttributes(entryAttributes, name);
        for (String key : new TreeSet<String>(keyValues.keySet())) {
            final Map<String, String> values = keyValues.get(key);
            Map<String, String> object = Maps.newHashMap();
            final ConfigurationItemPropertyDescriptor[] listObjectDescriptors = propertyDescriptor.getListObjectPropertyDescriptors();
            for (ConfigurationItemPropertyDescriptor listObjectDescriptor : listObjectDescriptors) {
                String descriptorName = listObjectDescriptor.getName();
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
     * Groups attributes that start with the given prefix by entry number, keeping the
     * uncapitalised field name. Example with prefix "CI-hosts-Entry": "CI-hosts-EntryHost-1: a"
     * gives entry "1" with field "host" set to "a".
     */
    private static Map<String, Map<String, String>> gatherObjectEntriesFromAttributes(Attributes entryAttributes, String name) {
        final Map<String, Map<String, String>> keyValues = Maps.newLinkedHashMap();
        for (Map.Entry<Object,Object> entry : entryAttributes.entrySet()) {
            String key = entry.getKey().toString().trim();
            // Both the raw name and the getValue lookup must match for an attribute to count.
            if (key.startsWith(name) && entryAttributes.getValue(key) != null) {
                String entryKey = key.substring(name.length());
                // Everything after the first '-' is the entry number, so "Host-1-a" belongs to
                // entry "1-a".
                if (entryKey.indexOf('-') < 0) {
                    throw new ImporterException("Could not import attribute %s because it has no '-' before the entry number", key);
                }
                String entryNumber = entryKey.substring(entryKey.indexOf('-') + 1);
                entryKey = StringUtils.uncapitalize(entryKey.substring(0, entryKey.indexOf('-')));
                Map<String, String> properties = keyValues.get(entryNumber);
                if (properties == null) {
                    properties = Maps.newHashMap();
                    keyValues.put(entryNumber, properties);
                }
                // The cast relies on attribute values being strings, and the value is trimmed
                // before it is stored.
                String entryValue = ((String)entry.getValue()).trim();
                properties.put(entryKey, entryValue);
            }
        }
        return keyValues;
    }

    private static final Logger logger = LoggerFactory.getLogger(UnpackedPackageManifestImporter.class);

}
