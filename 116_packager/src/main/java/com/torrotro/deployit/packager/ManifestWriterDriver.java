/*
 * Serialises a Version and the configuration items it contains into a manifest through a
 * ManifestWriter, then stores the writer's text as a UTF-8 entry inside the package. Before
 * writing, the shared CiNameCache is scanned, so CIs, references and file entries are written
 * under their cached names. The version's own properties are written first. Each as-containment
 * list or set of CIs is expanded in place by writeNestedConfigurationItems, which opens a CI,
 * writes its properties through the same writeProperty and closes it, so nesting recurses to any
 * depth. Password values are filtered by one mode, read once from the version.
 */
package com.torrotro.deployit.packager;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.common.io.CharStreams;
import com.torrotro.deployit.packager.truezip.TFiles;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Application;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Version;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;

import de.schlichtherle.truezip.file.TFile;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

public class ManifestWriterDriver {
    /**
     * The version's application is left out of its properties because its name is already passed
     * to writer.writeVersion.
     */
    public static final HashSet<String> APPLICATION_PROPERTIES_TO_SKIP = Sets.newHashSet("application");
    /**
     * Applied in writeProperty only to CIs whose type is an Artifact.
     */
    public static final Set<String> ARTIFACT_PROPERTIES_TO_SKIP = Sets.newHashSet("placeholders");
    private final CiNameCache cache;
    private ManifestWriter writer;

    /**
     * YES writes password values as they are, PLACEHOLDERS_ONLY keeps only values wrapped in {{
     * and }}, and NO writes an empty string.
     */
    private static enum WritePasswords {
        YES,
        NO,
        PLACEHOLDERS_ONLY;
    }

    public ManifestWriterDriver(CiNameCache cache, ManifestWriter writer) {
        this.writer = writer;
        this.cache = cache;
    }

	public void writeToPackage(Version version, TFile file) throws IOException {
        writeToPackage(version, file, false);
	}

    public void writeToPackage(Version version, TFile file, boolean writeFullAppPath) throws IOException {
		// The manifest is built fully in memory by the writer and then written as UTF-8.
		TFile manifestFile = new TFile(file, writer.getManifestFileName());
		// This fills the writer in memory; the manifest entry is written afterwards from
		// writer.toString().
		write(version, writeFullAppPath);

        // Guava opens the entry's output stream, writes the text and closes it.
        CharStreams.write(writer.toString(), CharStreams.newWriterSupplier(TFiles.newOutputSupplier(manifestFile), Charset.forName("UTF-8")));
    }

    @VisibleForTesting
    void write(Version version) {
        write(version, false);
    }

    @VisibleForTesting
    void write(Version version, boolean writeFullAppPath) {
        // The scan must come first, since every name written below comes from cache.lookup.
        cache.scan(version);
        writeVersion(version, writeFullAppPath);
        // Called only after the version and all of its nested CIs have been written.
        writer.endManifest();
    }

	/**
	 * Used for nested CIs. Unlike writeVersion, it drops fileUri for local artifacts, whose file
	 * is stored in the package instead.
	 */
	private void writeProperties(ConfigurationItem ci, WritePasswords writePasswords, ManifestWriter.ManifestCiWriter ciWriter) {
		for (PropertyDescriptor propertyDescriptor : ci.getType().getDescriptor().getPropertyDescriptors()) {
			if (!shouldSkipFileUri(propertyDescriptor, ci)) {
				writeProperty(propertyDescriptor, ci, writePasswords, ciWriter);
			}
		}
	}

    private ManifestWriter.ManifestCiWriter writeVersion(Version version, boolean writeFullAppPath) {
        // With writeFullAppPath, the application id without its root node is used, which keeps
        // folder segments; otherwise the cached name is used.
        String appName = writeFullAppPath
                ? applicationNameWithDirectoryPathPreserved(version.getApplication())
                : cache.lookup(version.getApplication());

        ManifestWriter.ManifestCiWriter manifestCiWriter = writer.writeVersion(version.getType(), cache.lookup(version), appName);

        // Worked out once here and passed down unchanged to every nested CI.
        WritePasswords exposePasswords = shouldWritePasswords(version);

        for (PropertyDescriptor pd : version.getType().getDescriptor().getPropertyDescriptors()) {
            if (APPLICATION_PROPERTIES_TO_SKIP.contains(pd.getName())) {
                continue;
            }
            writeProperty(pd, version, exposePasswords, manifestCiWriter);
        }

        return manifestCiWriter;
    }

    private WritePasswords shouldWritePasswords(Version version) {
    	// Both properties are unboxed, so each must hold a Boolean. When both are true,
    	// exportAllPasswords takes precedence.
    	boolean exportAllPasswords = (Boolean) version.getProperty("exportAllPasswords");
        boolean exportOnlyPasswordPlaceholders = (Boolean) version.getProperty("exportOnlyPasswordPlaceholders");
        if(exportAllPasswords) {
        	return WritePasswords.YES;
        } else if(exportOnlyPasswordPlaceholders) {
        	return WritePasswords.PLACEHOLDERS_ONLY;
        } else { 
        	return WritePasswords.NO;
        }
	}

	private String applicationNameWithDirectoryPathPreserved(Application app) {
        if (app.getId().startsWith(Metadata.ConfigurationItemRoot.APPLICATIONS.getRootNodeName())) {
            // For a root node name R, the id R/dir/App becomes dir/App; the extra character
            // skipped is the separator. Ids outside that root are returned whole.
            return app.getId().substring(Metadata.ConfigurationItemRoot.APPLICATIONS.getRootNodeName().length() + 1);
        } else {
            return app.getId();
        }
    }

    private String filterPasswordValue(String value, WritePasswords writePasswords) {
    	if( writePasswords == WritePasswords.YES) {
    		return value;
    	} else if( writePasswords == WritePasswords.PLACEHOLDERS_ONLY && value.startsWith("{{") && value.endsWith("}}") ) {
    		return value;
    	} else {
    		return "";
    	}
	}

	Type lookupType(ConfigurationItem ci, Class<?> ciClass) {
         // A CI whose type has a type source is resolved through that source's descriptor
         // registry; otherwise the class is mapped with Type.valueOf.
         if (ci.getType().getTypeSource() != null) {
             return DescriptorRegistry.getDescriptorRegistry(ci.getType().getTypeSource()).lookupType(ciClass);
         } else {
             return Type.valueOf(ciClass);
         }
     }

    private void writeProperty(PropertyDescriptor pd, ConfigurationItem ci, WritePasswords writePasswords, ManifestWriter.ManifestCiWriter manifestCiWriter) {
        Object propertyValue = pd.get(ci);
        // A null value produces no property element at all.
        if (propertyValue == null) {
            return;
        }

        if (pd.isHidden()) {
            // hidden props may have non-null default values, so the previous null check is not enough
            return;
        }

        // This uses lookupType so that the Artifact check resolves through the same registry as
        // the CI's own type.
        if (ci.getType().instanceOf(lookupType(ci, Artifact.class)) && ARTIFACT_PROPERTIES_TO_SKIP.contains(pd.getName())) {
            return;
        }

        // Every path from here reaches endProperty. A kind with no case below leaves an empty
        // property element.
        manifestCiWriter.property(pd.getName());

        switch (pd.getKind()) {
            case STRING:
            case INTEGER:
            case BOOLEAN: {
                String value = pd.get(ci).toString();

                // Password filtering applies only to these scalar kinds.
                if (pd.isPassword()) {
                    value = filterPasswordValue(value, writePasswords);
                }
                manifestCiWriter.writeAsStringValue(value);
                break;
            }
            case ENUM:
                manifestCiWriter.writeAsStringValue(((Enum) pd.get(ci)).name());
                break;
            case DATE:
                Calendar calendar = Calendar.getInstance();
                calendar.setTime((Date) propertyValue);
                // Written as an xsd:dateTime string in the JVM's default time zone.
                manifestCiWriter.writeAsStringValue(DatatypeConverter.printDateTime(calendar));
                break;
            case LIST_OF_STRING:
            case SET_OF_STRING:
            	// ImmutableList.copyOf throws NullPointerException on a null element.
            	manifestCiWriter.writeStringCollectionProperty(ImmutableList.copyOf((Collection<String>) propertyValue));
                break;
            case CI:
            	manifestCiWriter.writeCiReferenceProperty(cache.lookup((ConfigurationItem) propertyValue));
                break;
            case LIST_OF_CI:
            case SET_OF_CI:
                // Contained CIs are written in full inside this property, while non-containment
                // collections only list the cached names of the CIs they refer to.
                if (pd.isAsContainment()) {
                    writeNestedConfigurationItems((Collection<ConfigurationItem>) propertyValue, writePasswords);
                } else {
                    manifestCiWriter.writeCiReferenceCollectionProperty(ImmutableList.copyOf(
                            Collections2.transform((Collection<ConfigurationItem>) propertyValue,
                                    new Function<ConfigurationItem, String>() {
                                        @Override
                                        public String apply(ConfigurationItem input) {
                                            return cache.lookup(input);
                                        }
                                    })));
                }
                break;
            case MAP_STRING_STRING:
            	manifestCiWriter.writeMapStringStringProperty((Map<String, String>) propertyValue);
            	break;
        }

        manifestCiWriter.endProperty();
    }


    private void writeNestedConfigurationItems(Collection<ConfigurationItem> cis, WritePasswords writePasswords) {
        for (ConfigurationItem ci: cis) {
            ManifestWriter.ManifestCiWriter ciWriter;

            if (ci instanceof Artifact && isLocalArtifact(ci)) {
            	// A local artifact gets a file entry name built the same way as in DarPackager, so
            	// the manifest points at the copied file.
            	ciWriter = writer.writeCi(cache.lookup(ci), ci.getType(), CiNameCache.id(cache.lookup(ci), ((Artifact) ci).getFile().getName()));
            } else {
            	ciWriter = writer.writeCi(cache.lookup(ci), ci.getType());
            }
            writeProperties(ci, writePasswords, ciWriter);
            ciWriter.endCi();
        }
    }

    boolean isLocalArtifact(ConfigurationItem ci) {
        if (!ci.getType().instanceOf(lookupType(ci, SourceArtifact.class))) {
            return false;
        }

        // support for ExternalSourceArtifacts
        if (!ci.hasProperty("fileUri")) {
            return true;
        }

        String fileUri = (String) ci.getProperty("fileUri");

        return Strings.isNullOrEmpty(fileUri) || fileUri.startsWith("jcr:");
    }

    private boolean shouldSkipFileUri(PropertyDescriptor pd, ConfigurationItem ci) {
        // True only for the fileUri property of a local artifact.
        return "fileUri".equals(pd.getName()) && isLocalArtifact(ci);
    }

    @Override
    public String toString() {
        // Returns the manifest text the writer has built up so far.
        return writer.toString();
    }


}
