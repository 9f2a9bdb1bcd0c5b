/*
 * Turns the per-entry sections of a deployment package manifest into Deployable configuration
 * items that belong to one package. The entries map given at construction holds every named
 * section and is used to resolve references between items. A caller sorts each entry with
 * isMiddlewareResource, then calls readMiddlewareConfiguration for plain deployables or
 * readArtifact for file-backed ones. Both look up the CI-Type descriptor, build an instance, give
 * it an id under the package id, and copy the entry's CI- attributes into its properties through
 * fillAttributes. readArtifact also copies the entry's data out of the package into a fresh
 * temporary folder recorded in the importing context.
 */
package com.torrotro.deployit.service.importer.reader;

import com.google.common.base.Function;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.DeployableArtifact;
import com.torrotro.deployit.plugin.api.udm.DeploymentPackage;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.server.api.importer.ImportSource;
import com.torrotro.deployit.server.api.importer.ImportingContext;
import com.torrotro.deployit.server.api.util.IdGenerator;
import com.torrotro.deployit.service.importer.ImporterException;
import com.torrotro.overthere.local.LocalFile;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.fs.FsSyncException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.jar.Attributes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Strings.nullToEmpty;
import static com.google.common.collect.Collections2.transform;
import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Maps.newHashMap;
import static com.google.common.collect.Sets.newHashSet;
import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.deployit.checks.Checks.checkNotNull;
import static de.schlichtherle.truezip.file.TArchiveDetector.NULL;
import static java.lang.String.format;

public class DeployableConfigurationItemReader {

    static final String NAMESPACE_SEPARATOR = "/";
    static final String CI = "CI-";
    static final String TYPE_ATTRIBUTE_NAME = CI + "Type";
    static final String NAME_ATTRIBUTE_NAME = CI + "Name";

    /**
     * Manifest sections keyed by entry name. convertReference looks up referenced items here by
     * exact key, so a reference must use the entry name, not its CI-Name.
     */
    final private Map<String,Attributes> entries;

    public DeployableConfigurationItemReader(Map<String, Attributes> entries) {
        this.entries = entries;
    }

    /**
     * The id uses only the last path segment of the entry name, while readArtifact prefers
     * CI-Name. For example, package id "Apps/App/1.0" and entry "config/ds" give
     * "Apps/App/1.0/ds".
     */
    public Deployable readMiddlewareConfiguration(DeploymentPackage dp, Map.Entry<String, Attributes> entry) {
        String name = entry.getKey().trim();
        Attributes attrs = entry.getValue();
        String type = readCIType(attrs, name);
        Descriptor descriptor = getDescriptorForConfigurationItem(name, type);

        Deployable configurationItem = (Deployable) descriptor.newInstance();

        String packageId = dp.getId();

        configurationItem.setId(packageId + NAMESPACE_SEPARATOR + getDeployableNameFromEntryName(name));
        fillAttributes(configurationItem, descriptor, attrs, packageId);

        return configurationItem;
    }

    /**
     * Returns false for an entry without a CI-Type and throws ImporterException for an unknown
     * type. It throws when the type is known but not Deployable, and returns true only for
     * deployables that are not artifacts.
     */
    public boolean isMiddlewareResource(Map.Entry<String, Attributes> entry) {
        String type = entry.getValue().getValue(TYPE_ATTRIBUTE_NAME);
        String name = entry.getKey().trim();

        if (isBlank(type)) {
            return false;
        }
        Descriptor descriptor = getDescriptorForConfigurationItem(name, type);
        checkArgument(descriptor.isAssignableTo(Deployable.class), "Configuration item %s of type %s is not Deployable", name, type);
        return !descriptor.isAssignableTo(DeployableArtifact.class);
    }

    /**
     * Resolves the entry inside the package file and copies it to a new temp folder before the
     * properties are filled. The item's file then points at the copy, not into the package.
     */
    public DeployableArtifact readArtifact(DeploymentPackage dp, ImportSource artifactFile, Map.Entry<String, Attributes> entry, ImportingContext context) {
        String name = entry.getKey().trim();
        Attributes attrs = entry.getValue();
        String type = readCIType(attrs, name);
        Descriptor descriptor = getDescriptorForConfigurationItem(name, type);

        DeployableArtifact artifactConfigurationItem = (DeployableArtifact) descriptor.newInstance();

        String packageId = dp.getId();

        artifactConfigurationItem.setId(packageId + NAMESPACE_SEPARATOR + getDeployableName(name, attrs));

        TFile sourceFile = new TFile(artifactFile.getFile());
        try {
            TFile artifactData = copyArtifactData(sourceFile, name, createTempFolderForImport(context, artifactConfigurationItem), artifactConfigurationItem, packageId);
            logger.debug("Adding {} {} to deployment package", descriptor.getType(), artifactData);
            artifactConfigurationItem.setFile(LocalFile.valueOf(artifactData.getFile()));

            fillAttributes(artifactConfigurationItem, descriptor, attrs, packageId);

            return artifactConfigurationItem;
        } finally {
            if (sourceFile.isArchive()) {
                try {
                    TFile.umount(sourceFile);
                } catch (FsSyncException e) {
                    logger.error("Unable to release resources for archive {}", sourceFile.getName());
                    logger.error("Following exception occurred while trying to release resources: {}", e.getMessage());
                }
            }
        }
    }

    private static TFile copyArtifactData(TFile sourceArchive, String name, TFile tempFolder, DeployableArtifact artifact, String packageId) {
        // The NULL detector makes the entry path a plain path, so a nested archive is copied as
        // one file rather than opened.
        TFile artifactData = new TFile(sourceArchive, name, NULL);
        // Rejects entry names that lead out of the package, such as "../outside", before anything
        // is read.
        if (!isContainedIn(sourceArchive, artifactData)) {
            throw new ImporterException("The entry %s is not located inside the importable package %s.", name, packageId);
        }
        if (!artifactData.exists()) {
            throw new RuntimeIOException(format("The entry %s could not be found in the importable package %s.", name, packageId));
        }

        // The copy keeps the entry's own last name inside the temp folder, and cp_r copies
        // directories recursively.
        TFile targetFile = new TFile(tempFolder, artifactData.getName());
        try {
            artifactData.cp_r(targetFile);
        } catch (IOException e) {
            throw new RuntimeIOException(format("Could not copy %s to %s while importing %s", artifactData, targetFile, artifact.getId()), e);
        }
        return targetFile;
    }

    /**
     * Compares canonical paths, so ".." and links are resolved first. Appending the separator
     * keeps a sibling such as /pkg2 from matching base /pkg. For example, /pkg/../etc becomes /etc
     * and fails, while /pkg/lib/a.jar passes.
     */
    private static boolean isContainedIn(File base, File file) {
        try {
            String basePath = new File(base.getPath()).getCanonicalPath();
            String filePath = new File(file.getPath()).getCanonicalPath();
            return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            throw new RuntimeIOException(e);
        }
    }

    /**
     * createTempFile reserves a unique name as a file. rm deletes that file, and mkdir(false)
     * makes a directory with the same name without creating parents. The folder is then added to
     * the context's "temporaryFiles" list, which must already be set on the context.
     */
    private TFile createTempFolderForImport(ImportingContext context, Artifact artifactConfigurationItem) {
        try {
            String tmpDirName = "temp-" + artifactConfigurationItem.getName();
            File tmpDir = File.createTempFile(tmpDirName, "");
            TFile tempFolder = new TFile(tmpDir).rm().mkdir(false);
            List<TFile> temporaryFiles = context.getAttribute("temporaryFiles");
            temporaryFiles.add(tempFolder);
            logger.debug("Created Temporary folder {}", tempFolder);
            return tempFolder;
        } catch (IOException e) {
            throw new RuntimeIOException(e);
        }
    }

    /**
     * A non-null CI-Name wins even if it is blank. Otherwise the last segment of the entry name is
     * used.
     */
    private String getDeployableName(String name, Attributes attrs) {
        String entryName = attrs.getValue(NAME_ATTRIBUTE_NAME);
        if (entryName != null) {
            return entryName;
        } else {
            return getDeployableNameFromEntryName(name);
        }
    }

    /**
     * For "deployables/app.war" the last "/" is at 11, so the name starts at 12 and is "app.war".
     * For "dir/" the start would be 4, equal to the length, so it is rejected. A name without "/"
     * is returned whole.
     */
    protected String getDeployableNameFromEntryName(String name) {
        String configurationItemName;
        int nameSeparatorIndex = name.lastIndexOf(NAMESPACE_SEPARATOR);
        if (nameSeparatorIndex > -1) {
            nameSeparatorIndex++;
            if (nameSeparatorIndex >= name.length()) {
                throw new ImporterException("Could not determine artifact Name: %s because entry ends with '" + NAMESPACE_SEPARATOR + "'", name);
            }
            configurationItemName = name.substring(nameSeparatorIndex);
        } else {
            configurationItemName = name;
        }
        return configurationItemName;
    }

    private String readCIType(Attributes attrs, String name) {
        String type = attrs.getValue(TYPE_ATTRIBUTE_NAME);
        // Blank counts as missing, the same test isMiddlewareResource uses.
        if (isBlank(type)) {
            throw new ImporterException("Could not import Name: %s because of missing %s entry in MANIFEST.MF", name, TYPE_ATTRIBUTE_NAME);
        }
        return type;
    }

    private Descriptor getDescriptorForConfigurationItem(String name, String type) {
        Descriptor descriptor = DescriptorRegistry.getDescriptor(type);
        if (descriptor == null) {
            throw new ImporterException("Could not import Name: %s because %s is not a known CI type", name, type);
        }
        return descriptor;
    }

    private static boolean isBlank(String input) {
        return nullToEmpty(input).trim().isEmpty();
    }

    /**
     * Walks every property the descriptor declares and reads the CI-<property> attributes for it,
     * ignoring case because manifest attribute names compare that way. A property with no matching
     * attribute keeps its current value, with two exceptions: scalar kinds are always set, and
     * maps are always replaced.
     */
    void fillAttributes(Deployable deployable, Descriptor descriptor, Attributes attrs, final String packageId) {

        for (PropertyDescriptor propertyDescriptor : descriptor.getPropertyDescriptors()) {

            String propertyName = propertyDescriptor.getName();
            PropertyKind kind = propertyDescriptor.getKind();
            switch (kind) {
                case BOOLEAN:
                case INTEGER:
                case STRING:
                case ENUM:
                    // The raw attribute string is passed on as is, and it is null when the
                    // attribute is absent.
                    propertyDescriptor.set(deployable, attrs.getValue(CI + propertyName));
                    break;
                case CI:
                    String entryName = attrs.getValue(CI + propertyName);
                    // An absent reference leaves the property untouched.
                    if (entryName == null) {
                        break;
                    }
                    propertyDescriptor.set(deployable, convertReference(packageId, entryName));
                    break;
                case SET_OF_STRING:
                    Set<String> stringSet = newHashSet(handleCollectionOfStrings(propertyDescriptor, attrs));
                    // An empty collection is not set, so the item keeps its existing value.
                    if (!stringSet.isEmpty()) {
                        propertyDescriptor.set(deployable, stringSet);
                    }
                    break;
                case SET_OF_CI:
                    Set<Deployable> referenceSet = newHashSet(transformCollectionOfCis(attrs, packageId, propertyDescriptor));
                    if (!referenceSet.isEmpty()) {
                        propertyDescriptor.set(deployable, referenceSet);
                    }
                    break;
                case LIST_OF_STRING:
                    // The values come from a HashSet, so the list holds each value once, in no set
                    // order.
                    List<String> stringList = newArrayList(handleCollectionOfStrings(propertyDescriptor, attrs));
                    if (!stringList.isEmpty()) {
                        propertyDescriptor.set(deployable, stringList);
                    }
                    break;
                case LIST_OF_CI:
                    List<Deployable> referenceList = newArrayList(transformCollectionOfCis(attrs, packageId, propertyDescriptor));
                    if (!referenceList.isEmpty()) {
                        propertyDescriptor.set(deployable, referenceList);
                        break;
                    }
                    break;
                case MAP_STRING_STRING:
                    Map<String, String> map = newHashMap();
                    // For property "env", attribute "CI-env-HOST: a" yields key "HOST" with value
                    // "a". The prefix match ignores case, but the key keeps the attribute's own
                    // spelling.
                    String prefix = (CI + propertyDescriptor.getName() + "-").toLowerCase();
                    for (Object attributeName : attrs.keySet()) {
                        String attrName = attributeName.toString();
                        if (attrName.toLowerCase().startsWith(prefix)) {
                            map.put(attrName.substring(prefix.length()), attrs.getValue(attrName));
                        }
                    }
                    // The map is set even when no attribute matched.
                    propertyDescriptor.set(deployable, map);
                    break;
                default:
                    throw new IllegalStateException("Should not end up here!");
            }
        }
    }

    /**
     * Builds a new instance of the referenced entry's type that carries only an id. The id is made
     * from the package id and the entry's CI-Name, or the entry name when CI-Name is absent.
     * checkNotNull fails when the name is not a key of entries.
     */
    private Deployable convertReference(String packageId, String referenceName) {
        Attributes attrs = checkNotNull(entries.get(referenceName), "Couldn't find the referenced entry [%s], are you using the entry Name?", referenceName);
        Type type = Type.valueOf(readCIType(attrs, referenceName));
        final Descriptor referenceDescriptor = type.getDescriptor();
        Deployable deployable = (Deployable) referenceDescriptor.newInstance();
        String name = attrs.getValue(NAME_ATTRIBUTE_NAME);
        if (name == null) {
            name = referenceName;
        }
        deployable.setId(IdGenerator.generateId(packageId, name));
        return deployable;
    }

    /**
     * transform returns a lazy view, so convertReference runs when the caller copies it into a set
     * or list. An unresolvable reference throws at that point.
     */
    private Collection<Deployable> transformCollectionOfCis(Attributes attrs, final String packageId, PropertyDescriptor propertyDescriptor) {
        return transform(
                handleCollectionOfStrings(propertyDescriptor, attrs),
                new Function<String, Deployable>() {
                    @Override
                    public Deployable apply(String entryName) {
                        return convertReference(packageId, entryName);
                    }
                });
    }

    /**
     * Collects the value of "CI-<name>" itself and of every attribute starting with
     * "CI-<name>-EntryValue", comparing trimmed lower-case names. For property "tags",
     * "CI-tags-EntryValue1: a" and "CI-tags-EntryValue2: b" give {a, b}. Duplicate values collapse
     * because the result is a set.
     */
    private static Collection<String> handleCollectionOfStrings(PropertyDescriptor propertyDescriptor, Attributes attrs) {
        String entryValuePrefix = (CI + propertyDescriptor.getName() + "-EntryValue").toLowerCase();
        String equalsName = (CI + propertyDescriptor.getName()).toLowerCase();
        Collection<String> result = newHashSet();
        for (Entry<Object, Object> entry : attrs.entrySet()) {
            String attrName = entry.getKey().toString().toLowerCase().trim();
            if (attrName.startsWith(entryValuePrefix) || attrName.equals(equalsName)) {
                result.add(entry.getValue().toString());
            }
        }
        return result;
    }

    private static final Logger logger = LoggerFactory.getLogger(DeployableConfigurationItemReader.class);
}
