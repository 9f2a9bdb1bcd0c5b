/*
 * Produces a package's manifest text for a Version, delegating the formatting to a ManifestWriter.
 * write first lets the shared CiNameCache scan the version so that every later lookup resolves,
 * then writes the version's properties and ends the manifest. writeToPackage does this and stores
 * the writer's text in the package under the writer's manifest file name. Properties are written
 * recursively: contained CI collections become full nested CI sections, while other CI properties
 * become references by cached name.
 */
package com.torrotro.deployit.packager;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.common.io.CharStreams;
import com.torrotro.deployit.packager.truezip.TFiles;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Application;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Version;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;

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

/**
 * Writes the manifest portion of the package.
 */
public class ManifestWriterDriver {
    public ManifestWriterDriver(CiNameCache cache, ManifestWriter writer) {
        this.writer = writer;
        this.cache = cache;
    }

    /**
     * Writes the manifest to the package.
     *
     * @param version whose contents need to be in the manifest written to the package
     * @param file the package
     * @throws IOException if the package could not be written
     */
    public void writeToPackage(Version version, TFile file) throws IOException {
        writeToPackage(version, file, false);
    }

    /**
     * Writes the manifest to the package.
     *
     * @param version whose contents need to be in the manifest written to the package
     * @param file the package
     * @param preserveAppPath whether to write the application's id path instead of its name
     * @throws IOException if the package could not be written
     */
    public void writeToPackage(Version version, TFile file, boolean preserveAppPath) throws IOException {
        TFile manifestFile = new TFile(file, writer.getManifestFileName());
        // Must run before writer.toString() is read below, since that text is what gets stored.
        write(version, preserveAppPath);
        // Uses UTF-8, so the manifest bytes do not depend on the platform encoding.
        CharStreams.write(writer.toString(), CharStreams.newWriterSupplier(TFiles.newOutputSupplier(manifestFile), Charset.forName("UTF-8")));
    }

    @VisibleForTesting
    void write(Version version) {
        write(version, false);
    }

    @VisibleForTesting
    void write(Version version, boolean preserveAppPath) {
        // Scanning first lets every cache.lookup below resolve names.
        cache.scan(version);
        writeVersion(version, preserveAppPath);
        writer.endManifest();
    }

    private void writeProperties(ConfigurationItem ci, ManifestWriter.ManifestCiWriter ciWriter) {
        for (PropertyDescriptor propertyDescriptor : ci.getType().getDescriptor().getPropertyDescriptors()) {
            writeProperty(propertyDescriptor, ci, ciWriter);
        }
    }

    private ManifestWriter.ManifestCiWriter writeVersion(Version version, boolean preserveAppPath) {
        // With preserveAppPath the application's id path is used; otherwise its cached name is
        // used.
        String appName = preserveAppPath ? applicationNameWithDirectoryPathPreserved(version.getApplication()) : cache.lookup(version.getApplication());
        ManifestWriter.ManifestCiWriter manifestCiWriter = writer.writeVersion(version.getType(), cache.lookup(version), appName);
        for (PropertyDescriptor pd : version.getType().getDescriptor().getPropertyDescriptors()) {
            // The application is already named in the version header, so its property is skipped.
            if (!APPLICATION_PROPERTIES_TO_SKIP.contains(pd.getName())) {
                writeProperty(pd, version, manifestCiWriter);
            }
        }
        return manifestCiWriter;
    }

    private String applicationNameWithDirectoryPathPreserved(Application app) {
        // Drops the applications root and its slash, so an id of the form <root>/Finance/PetClinic
        // gives Finance/PetClinic; ids outside the root are used unchanged.
        if (app.getId().startsWith(Metadata.ConfigurationItemRoot.APPLICATIONS.getRootNodeName())) {
            return app.getId().substring(Metadata.ConfigurationItemRoot.APPLICATIONS.getRootNodeName().length() + 1);
        } else {
            return app.getId();
        }
    }

    private void writeProperty(PropertyDescriptor pd, ConfigurationItem ci, ManifestWriter.ManifestCiWriter manifestCiWriter) {
        Object o = pd.get(ci);
        // These checks return before property() is called, so no property is opened for skipped
        // values; every opened property is closed by endProperty.
        if (o == null) {
            return;
        }
        if (pd.isHidden()) {
            return;
        }
        // Placeholders are left out only for types that are Artifacts.
        if (ci.getType().instanceOf(Type.valueOf(Artifact.class)) && ARTIFACT_PROPERTIES_TO_SKIP.contains(pd.getName())) {
            return;
        }
        manifestCiWriter.property(pd.getName());
        switch (pd.getKind()) {
            case BOOLEAN:
            case INTEGER:
            case STRING:
                manifestCiWriter.writeAsStringValue(o.toString());
                break;
            case ENUM:
                // Enums are written by constant name, not by toString.
                manifestCiWriter.writeAsStringValue(((Enum) pd.get(ci)).name());
                break;
            case DATE:
                // The date is printed as an xsd:dateTime in the JVM default time zone.
                Calendar c = Calendar.getInstance();
                c.setTime((Date) o);
                manifestCiWriter.writeAsStringValue(DatatypeConverter.printDateTime(c));
                break;
            case SET_OF_STRING:
            case LIST_OF_STRING:
                // ImmutableList.copyOf throws NullPointerException if the collection contains
                // null.
                manifestCiWriter.writeStringCollectionProperty(ImmutableList.copyOf((Collection) o));
                break;
            case CI:
                manifestCiWriter.writeCiReferenceProperty(cache.lookup((ConfigurationItem) o));
                break;
            case SET_OF_CI:
            case LIST_OF_CI:
                // Contained CIs are written out as whole CI sections; non-contained ones are
                // listed by cached name.
                if (pd.isAsContainment()) {
                    writeNestedConfigurationItems((Collection) o);
                } else {
                    manifestCiWriter.writeCiReferenceCollectionProperty(ImmutableList.copyOf(Collections2.transform((Collection) o, new Function<ConfigurationItem, String>() {
                        @Override
                        public String apply(ConfigurationItem input) {
                            return cache.lookup(input);
                        }
                    })));
                }
                break;
            case MAP_STRING_STRING:
                manifestCiWriter.writeMapStringStringProperty((Map<String, String>) o);
                break;
        }
        // Kinds without a case open and close the property with no value.
        manifestCiWriter.endProperty();
    }

    private void writeNestedConfigurationItems(Collection<ConfigurationItem> cis) {
        for (ConfigurationItem ci : cis) {
            ManifestWriter.ManifestCiWriter ciWriter;
            if (ci instanceof Artifact) {
                // Artifacts also get a file path built the same way as DarPackager's target path,
                // so the manifest points at the copied file.
                ciWriter = writer.writeCi(cache.lookup(ci), ci.getType(), CiNameCache.id(cache.lookup(ci), ((Artifact) ci).getFile().getName()));
            } else {
                ciWriter = writer.writeCi(cache.lookup(ci), ci.getType());
            }
            // writeProperties recurses through writeProperty, so deeper contained CIs are written
            // in turn; endCi closes each section.
            writeProperties(ci, ciWriter);
            ciWriter.endCi();
        }
    }

    /**
     * Property names left out of the version's own section.
     */
    public static final HashSet<String> APPLICATION_PROPERTIES_TO_SKIP = Sets.newHashSet("application");

    /**
     * Property names left out for Artifact types.
     */
    public static final Set<String> ARTIFACT_PROPERTIES_TO_SKIP = Sets.newHashSet("placeholders");

    /**
     * Returns the manifest as a String.
     */
    @Override
    public String toString() {
        // Holds the manifest text only after write has run.
        return writer.toString();
    }

    private final CiNameCache cache;
    private ManifestWriter writer;
}
