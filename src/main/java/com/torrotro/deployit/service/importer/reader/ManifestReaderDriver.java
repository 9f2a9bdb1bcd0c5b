/*
 * Turns a package manifest into configuration items: an application, a version carrying the
 * manifest's properties, and nested items, with artifact files copied out of the package into
 * temporary folders. State shared between calls lives in the ImportingContext under three keys:
 * pending CI references, items read so far keyed by the name they were read under, and temporary
 * files. readPackageInfo must run first because it creates the temporary-file list.
 * readDeploymentPackage then builds the items, resolveReferences links the recorded references,
 * and cleanUp deletes the temporary files and unmounts the package.
 */
package com.torrotro.deployit.service.importer.reader;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.engine.spi.artifact.resolution.ArtifactResolver;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Application;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Version;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.server.api.importer.ImportSource;
import com.torrotro.deployit.server.api.importer.ImportedPackage;
import com.torrotro.deployit.server.api.importer.ImportingContext;
import com.torrotro.deployit.server.api.importer.PackageInfo;
import com.torrotro.deployit.server.api.util.IdGenerator;
import com.torrotro.deployit.service.importer.ImporterException;
import com.torrotro.deployit.service.importer.reader.ManifestReader.ManifestCiReader;
import com.torrotro.deployit.util.GuavaFiles;
import com.torrotro.deployit.util.TFiles;
import com.torrotro.overthere.local.LocalFile;
import com.torrotro.xlplatform.artifact.resolution.ArtifactResolverRegistry;
import com.torrotro.xltype.serialization.CiReference;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TVFS;
import de.schlichtherle.truezip.fs.FsSyncException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManifestReaderDriver {

    /**
     * Context attribute keys under which the driver keeps per-import state between its calls.
     */
    static final String REFERENCES = "references";

    static final String READ_CIS = "readCis";

    static final String TEMPORARY_FILES = "temporaryFiles";

    private ManifestReader reader;

    private ImportSource source;

    public ManifestReaderDriver(ImportSource source, ManifestReader reader) {
        this.source = source;
        this.reader = reader;
    }

    public PackageInfo readPackageInfo(ImportingContext context) {
        PackageInfo packageInfo = new PackageInfo(source);
        reader.readPackageData(packageInfo, context);
        // Each call replaces the list with an empty one. readArtifactData,
        // createTempFolderForImport and cleanUp cast and use this list without creating it, so
        // they depend on this call having run.
        context.setAttribute(ManifestReaderDriver.TEMPORARY_FILES, Lists.newArrayList());
        return packageInfo;
    }

    /**
     * Read a complete deployment package
     */
    public ImportedPackage readDeploymentPackage(PackageInfo packageInfo, ImportingContext context) {

        // The application is read first because the version's id is built from the application's
        // id.
        Application app = getDistribution(packageInfo, context);
        Version version = readVersion(packageInfo, app, context);

        return new ImportedPackage(packageInfo, app, version);
    }

    private Application getDistribution(PackageInfo packageInfo, ImportingContext context) {
        ManifestCiReader ciReader = reader.versionReader();

        Type distributionType = ciReader.distributionType();
        // The application is only instantiated with its id; no manifest properties are read onto
        // it.
        Application app = (Application) distributionType.getDescriptor().newInstance(packageInfo.getApplicationId());
        getReadCis(context).put(packageInfo.getApplicationName(), app);
        return app;
    }

    private Version readVersion(PackageInfo packageInfo, Application app, ImportingContext context) {
        ManifestCiReader ciReader = reader.versionReader();

        Descriptor versionDescriptor = ciReader.type().getDescriptor();
        // The version id is generated from the application id and the version string from the
        // package info.
        Version version = (Version) versionDescriptor.newInstance(
            IdGenerator.generateId(app.getId(), packageInfo.getApplicationVersion()));

        // Unlike readCi, hidden properties are not filtered out here, so the version reads every
        // declared property.
        versionDescriptor.getPropertyDescriptors().forEach(
             propertyDescriptor -> readProperty(ciReader, propertyDescriptor, version, context, packageInfo));

        getReadCis(context).put(packageInfo.getApplicationVersion(), version);
        return version;
    }

    /**
     * Returns the property's own name if the manifest uses it, otherwise the first alias the
     * manifest uses (in the order getAliases yields them), otherwise null.
     */
    private String getPropertyNameInManifest(ManifestCiReader ciReader, PropertyDescriptor pd) {
        if (ciReader.hasProperty(pd.getName())) {
            return pd.getName();
        }

        for (String alias : pd.getAliases()) {
            if (ciReader.hasProperty(alias)) {
                return alias;
            }
        }

        return null;
    }

    private void readProperty(ManifestCiReader ciReader, PropertyDescriptor pd, ConfigurationItem ci,
                              ImportingContext context, PackageInfo packageInfo) {
        String propNameInManifest = getPropertyNameInManifest(ciReader, pd);
        // A property missing from the manifest is skipped, keeping whatever value the new instance
        // has.
        if (propNameInManifest == null) { return; }

        switch (pd.getKind()) {
            case BOOLEAN:
            case INTEGER:
            case STRING:
            case ENUM:
            case DATE:
                String val = ciReader.propertyAsString(propNameInManifest);
                // A blank scalar is treated as absent. Text is handed to the descriptor's set,
                // which takes care of the declared kind.
                if (!Strings.isBlank(val))
                    pd.set(ci, val);
                break;
            case CI:
                // A CI reference is only recorded, because its target may not have been read yet.
                // resolveReferences links it later.
                String ref = ciReader.propertyAsCiRef(propNameInManifest);
                if (!Strings.isBlank(ref))
                    getReferences(context).add(new CiReference(ci, pd, ref));
                break;
            case SET_OF_STRING:
            case LIST_OF_STRING:
                List<String> strings = ciReader.propertyAsStringCollection(propNameInManifest);
                if (!strings.isEmpty())
                    pd.set(ci, pd.getKind() == PropertyKind.SET_OF_STRING ? Sets.newHashSet(strings) : strings);
                break;
            case SET_OF_CI:
            case LIST_OF_CI:

                // Contained items are read in full and get ids under this item's id. Non-contained
                // ones are recorded as references like a single CI.
                if (pd.isAsContainment()) {
                    List<ConfigurationItem> items = readNestedCis(ciReader, propNameInManifest, ci, context, packageInfo);
                    // Duplicate names are found by comparing the item count with the count of
                    // distinct names. For example, items named a, b, a give 3 against 2, and the
                    // import aborts.
                    if (items.size() != items.stream().map(ConfigurationItem::getName).distinct().count()) {
                        throw new ImporterException("Found 2 ci with same name while importing package ," +
                            " ensure there is only one.");
                    }
                    pd.set(ci, pd.getKind() == PropertyKind.SET_OF_CI ? Sets.newHashSet(items) : items);
                } else {
                    List<String> refs = ciReader.propertyAsCiRefCollection(propNameInManifest);
                    if (!refs.isEmpty())
                        getReferences(context).add(new CiReference(ci, pd, refs));
                }
                break;
            case MAP_STRING_STRING:
                Map<String, String> map = ciReader.propertyAsMapStringString(propNameInManifest);
                // Unlike the other kinds, the map is set without a blank or emptiness check. Kinds
                // not listed in this switch are not read at all.
                pd.set(ci, map);
                break;
        }
    }

    private List<ConfigurationItem> readNestedCis(ManifestCiReader ciReader, String name,
                                                  ConfigurationItem version, ImportingContext context,
                                                  PackageInfo packageInfo) {
        List<ConfigurationItem> configurationItems = Lists.newArrayList();

        List<ManifestCiReader> readers = ciReader.propertyAsNestedCis(name);

        List<String> undefinedProperties = new ArrayList<>();
        for (ManifestCiReader manifestCiReader : readers) {
            // Each nested item gets an id under the id of the item passed in, which is not always
            // a version, since this also runs for deeper nesting.
            ConfigurationItem ci = readCi(manifestCiReader, version.getId(), context, packageInfo);
            // Every manifest property the created item's type does not declare is recorded as the
            // type's text, a dot, and the property name.
            undefinedProperties.addAll(manifestCiReader.allProperties().stream()
                    .filter(manifestProperty -> !ci.hasProperty(manifestProperty))
                    .map(manifestProperty -> ci.getType().toString() + "." + manifestProperty)
                    .collect(Collectors.toList()));
            configurationItems.add(ci);
        }
        // Undefined properties are collected across all nested items first, so one error or
        // warning lists them together.
        if (!undefinedProperties.isEmpty()) {
            String undefinedPropertiesStr = undefinedProperties.stream()
                    .collect(Collectors.joining(", "));
            String packageName = packageInfo.getApplicationName() + "/" + packageInfo.getApplicationVersion();
            // The flag is read from the parent item, not from the nested ones. Unboxing requires
            // that property to hold a non-null Boolean.
            Boolean ignoreUndefinedProperties = version.getProperty("ignoreUndefinedPropertiesInManifest");
            if (!ignoreUndefinedProperties) {
                throw new ImporterException("While importing package [%s], the following undefined properties were used in the manifest: [%s].",
                        packageName, undefinedPropertiesStr);
            } else {
                logger.warn("While importing package {}, the following undefined properties were used in the manifest: {}.",
                        packageName, undefinedPropertiesStr);
            }
        }
        return configurationItems;
    }


    private ConfigurationItem readCi(ManifestCiReader ciReader, String parentId, ImportingContext context,
                                     PackageInfo packageInfo) {
        Type type = ciReader.type();

        // The id is generated from the parent id and the manifest name of the item.
        ConfigurationItem configurationItem =
            type.getDescriptor().newInstance(
                IdGenerator.generateId(parentId, ciReader.name()));

        type.getDescriptor().getPropertyDescriptors().stream()
             .filter(propertyDescriptor -> !propertyDescriptor.isHidden())
             .forEach(propertyDescriptor -> readProperty(
                 ciReader, propertyDescriptor, configurationItem, context, packageInfo));

        // A source artifact needs exactly one of a packaged file or a fileUri property. Having
        // both or neither aborts the import.
        if (configurationItem instanceof SourceArtifact) {

            String file = ciReader.file();
            boolean hasFileUriSet = ciReader.hasProperty("fileUri");

            if (file != null) {
                if (hasFileUriSet) {
                    throw new ImporterException("Artifact %s has both file '%s' set, as well as file URI '%s'",
                        ciReader.name(), file, ciReader.propertyAsString("fileUri"));
                }
                
                readArtifactData((Artifact) configurationItem, file, context);
            } else {
                
                if (!hasFileUriSet) {
                    throw new ImporterException(
                        "Artifact %s should have either 'file' set, or have a '%s' property",
                        ciReader.name(), "fileUri");
                }

                // fileUri is taken from the item, where readProperty has already placed it from
                // the manifest.
                String fileUri = ((SourceArtifact) configurationItem).getFileUri();
                try {
                    // An IllegalArgumentException from lookup or validation is wrapped into an
                    // ImporterException. A validation that returns false is reported separately.
                    final ArtifactResolver resolver = ArtifactResolverRegistry.lookup(fileUri);
                    if (!resolver.validateCorrectness((SourceArtifact) configurationItem)) {
                        throw new ImporterException(
                            "Artifact %s property %s with value %s failed to validate against its ArtifactResolver.",
                            ciReader.name(), "fileUri", fileUri);
                    }
                } catch (IllegalArgumentException ex) {
                    throw new ImporterException(ex);
                }
            }
        }

        // Items are registered by manifest name. A later item with the same name replaces the
        // earlier one in this map, because the duplicate check covers only one collection.
        getReadCis(context).put(ciReader.name(), configurationItem);
        return configurationItem;
    }

    private void readArtifactData(Artifact artifact, String fileName, ImportingContext ctx) {
        // The package file is opened as a TFile, so an archive package can be browsed like a
        // folder.
        TFile sourceArchive = new TFile(source.getFile());
        try {
            TFile tempFolder = createTempFolderForImport(ctx, artifact.getName());
            ((List<TFile>)ctx.getAttribute(TEMPORARY_FILES)).add(tempFolder);
            TFile dest = copyArtifactData(sourceArchive, fileName, tempFolder, artifact);
            artifact.setFile(LocalFile.valueOf(dest.getFile()));
        } finally {
            // Unmounting in finally releases the archive even when copying fails. An unmount
            // failure is only logged.
            if (sourceArchive.isArchive()) {
                try {
                    TVFS.umount(sourceArchive);
                } catch (FsSyncException e) {
                    logger.error("Unable to release resources for archive {}", sourceArchive.getName());
                    logger.error("Following exception occurred while trying to release resources: {}", e.getMessage());
                }
            }
        }
    }

    private static TFile copyArtifactData(TFile sourceArchive, String fileName,
                                          TFile tempFolder, Artifact artifact) {

        // TArchiveDetector.NULL makes the entry a plain file even if it is itself an archive, so a
        // nested archive is copied whole rather than entered.
        TFile artifactFile = new TFile(sourceArchive, fileName, TArchiveDetector.NULL);
        if (!artifactFile.exists())
            throw new RuntimeIOException(String.format("The file %s could not be found in the package.", fileName));

        TFile dest = new TFile(tempFolder, artifactFile.getName());
        try {
            // cp_r also copies a directory entry with its contents. Unmounting dest afterwards
            // flushes the copy to disk.
            artifactFile.cp_r(dest);
            TVFS.umount(dest);
        } catch (IOException e) {
            throw new RuntimeIOException(String.format("Could not copy %s to %s while importing %s",
                artifactFile, dest, artifact.getId()), e);
        }
        return dest;
    }

    private static TFile createTempFolderForImport(ImportingContext ctx, String artifactName) {
        try {
            String name = "temp-" + artifactName;
            Path tempDirectory = Files.createTempDirectory(name);
            // The uniquely named directory from createTempDirectory is removed and made again
            // through TFile. Passing false to mkdir means no parent directories are created.
            TFile tempFolder = new TFile(tempDirectory.toFile()).rm().mkdir(false);
            ((List<TFile>)ctx.getAttribute(TEMPORARY_FILES)).add(tempFolder);
            logger.debug("Created Temporary folder {}", tempFolder);
            return tempFolder;
        } catch (IOException e) {
            throw new RuntimeIOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    static List<CiReference> getReferences(ImportingContext context) {
        List<CiReference> references = (List<CiReference>) context.getAttribute(ManifestReaderDriver.REFERENCES);
        if (references == null) {
            references = Lists.newArrayList();
            context.setAttribute(REFERENCES, references);
        }
        return references;
    }

    @SuppressWarnings("unchecked")
    static Map<String, ConfigurationItem> getReadCis(ImportingContext context) {
        Map<String, ConfigurationItem> readCis =
            (Map<String, ConfigurationItem>) context.getAttribute(ManifestReaderDriver.READ_CIS);
        if (readCis == null) {
            readCis = Maps.newHashMap();
            context.setAttribute(READ_CIS, readCis);
        }
        return readCis;
    }

    public void cleanUp(PackageInfo packageInfo, ImportingContext context) {
        List<TFile> files = (List<TFile>) context.getAttribute(TEMPORARY_FILES);
        // A folder is deleted with its contents, and a plain file is deleted only if it still
        // exists. Failures are logged, so cleanup goes on with the remaining entries.
        for (TFile file : files) {
            logger.debug("Cleaning up temporary file {}", file);
            try {
                File javaFile = file.getFile();
                if(javaFile.isDirectory()) {
                    GuavaFiles.deleteRecursively(javaFile);
                } else if(javaFile.exists() && !javaFile.delete()) {
                    logger.info("Couldn't delete file: {}", javaFile);
                }
            } catch (IOException e) {
                logger.error("Couldn't clean up file {}", file, e);
            }
        }
        // Finally, the package archive is unmounted, ignoring errors.
        TFiles.umountQuietly(new TFile(packageInfo.getSource().getFile()));
    }

    private static final Logger logger = LoggerFactory.getLogger(ManifestReaderDriver.class);

    /**
     * Each id is resolved in order, preferring an item read from this package under that name,
     * otherwise reading it from the repository. For example, a reference to x matches an item read
     * as x, and otherwise repositoryService.read("x") is used.
     */
    public void resolveReferences(RepositoryService repositoryService, ImportingContext ctx) {
        List<CiReference> references = getReferences(ctx);
        for (CiReference reference : references) {
            List<ConfigurationItem> resolvedCIs = Lists.newArrayList();
            for (String id : reference.getIds()) {
                // either already read, or look up
                ConfigurationItem alsoRead = getReadCis(ctx).get(id);
                if (alsoRead != null) {
                    resolvedCIs.add(alsoRead);
                } else {
                    resolvedCIs.add(repositoryService.read(id));
                }
            }
            // The resolved items are handed back in the same order as the reference's ids.
            reference.set(resolvedCIs);
        }
    }

}
