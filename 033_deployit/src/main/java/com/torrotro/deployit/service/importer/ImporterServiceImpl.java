/*
 * Imports deployment packages into the repository, either from a configured directory or from
 * uploaded bytes. Preparing a package resolves it to an exploded directory, unpacking a .dar
 * archive through Exploder, and copies the application name and version from its manifest into a
 * PackageInfo. Importing re-reads that manifest and builds entities for the application (unless
 * already stored), the deployment package and each manifest section. It validates each against the
 * whole batch and creates them in one repository call. Callers are expected to prepare, then
 * import, then clean up with the same PackageInfo.
 */
package com.torrotro.deployit.service.importer;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.torrotro.deployit.exception.DeployitException;
import com.torrotro.deployit.exception.HttpResponseCodeResult;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.repository.ArtifactEntity;
import com.torrotro.deployit.repository.ConfigurationItemEntity;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.service.validation.ValidationMessage;
import com.torrotro.deployit.service.validation.Validator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ImporterServiceImpl implements ImporterService {

    @Autowired
    private RepositoryService repositoryService;

    @Autowired
    private Validator validator;
    /**
     * Base directory for list() and for name-based preparation; when null, the containment check
     * below resolves against the current working directory.
     */
    private File importablePackageDirectory;
    /**
     * Starts empty so importing works without the setter; every importer here is offered each
     * artifact.
     */
    private List<DeployableArtifactImporter> artifactImporters = Lists.newArrayList();

    public void setImportablePackageDirectory(File importablePackageDirectory) {
        this.importablePackageDirectory = importablePackageDirectory;
    }

    public void setArtifactImporters(List<DeployableArtifactImporter> artifactImporters) {
        this.artifactImporters = artifactImporters;
    }

    @Override
    public List<String> list() {
        // Names are sorted so listings come back in a stable alphabetical order whatever order the
        // scanner returns.
        List<String> names = Lists.newArrayList(PackageScanner.scan(importablePackageDirectory));
        Collections.sort(names);
        return names;
    }

    @Override
    public PackageInfo preparePackage(String file) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.originalPackage = file;

        File packageToImport = new File(importablePackageDirectory, file);
        // Checked before any scanning, so a name that escapes the directory with ".." segments
        // gets the same not-found error as a name that does not exist.
        if (!isWithinDirectory(importablePackageDirectory, packageToImport)) {
            throw new NotFoundException("Cannot import " + file + " because it does not exist or is not a .dar or unpacked package");
        }
        // An unpacked directory is used in place as the exploded package, which is why cleanUp
        // must not delete it.
        if (PackageScanner.isExplodedPackage(packageToImport)) {
            logger.debug("Preparing unpacked package {}", packageToImport);
            packageInfo.explodedPackage = packageToImport;
        } else if (PackageScanner.isDarPackage(packageToImport)) {
            // explode package if it's a dar
            packageInfo.explodedPackage = Exploder.explode(packageToImport);
        } else {
            throw new NotFoundException("Cannot import " + file + " because it does not exist or is not a .dar or unpacked package");
        }

        updatePackageInfoWithManifestValues(packageInfo);
        return packageInfo;
    }

    /**
     * Normalizes both absolute paths, which resolves "." and ".." segments. It returns false when
     * normalization yields null, as for a path that climbs above the root.
     */
    private static boolean isWithinDirectory(File directory, File file) {
        File base = directory == null ? new File("") : directory;
        String basePath = FilenameUtils.normalize(base.getAbsolutePath());
        String filePath = FilenameUtils.normalize(file.getAbsolutePath());
        if (basePath == null || filePath == null) {
            return false;
        }
        // The trailing separator stops a sibling such as "/data/pkgs-old" from matching base
        // "/data/pkgs"; "/data/pkgs/app" matches, and "/data/pkgs/../secret" normalizes to
        // "/data/secret" and fails.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }

    /**
     * Throws from the manifest reader when the application or version attribute is missing or
     * blank, so a prepared PackageInfo always carries both.
     */
    private void updatePackageInfoWithManifestValues(PackageInfo packageInfo) {
        File manifestFileForUnpackedPackage = PackageScanner.getManifestFileForUnpackedPackage(packageInfo.explodedPackage);
        Manifest manifest = UnpackedPackageManifestImporter.readManifest(manifestFileForUnpackedPackage);
        packageInfo.applicationName = UnpackedPackageManifestImporter.getApplicationName(manifest);
        packageInfo.applicationVersion = UnpackedPackageManifestImporter.getApplicationVersion(manifest);
    }

    @Override
    public PackageInfo preparePackage(byte[] uploadedPackage) {
        PackageInfo packageInfo = new PackageInfo();
        File archive = null;
        try {
            // The bytes are written to a temporary .dar so the same scanner and exploder used for
            // directory packages can handle them.
            archive = File.createTempFile("uploaded-package", ".dar");
            FileOutputStream out = new FileOutputStream(archive);
            try {
                IOUtils.copy(new ByteArrayInputStream(uploadedPackage), out);
            } finally {
                IOUtils.closeQuietly(out);
            }
            if (PackageScanner.isDarPackage(archive)) {
                logger.debug("Preparing uploaded packed package {}", archive);
                // The temporary path ends in ".dar", which later makes cleanUp delete the exploded
                // directory.
                packageInfo.originalPackage = archive.getAbsolutePath();
                packageInfo.explodedPackage = Exploder.explode(archive);
                updatePackageInfoWithManifestValues(packageInfo);
            }
        } catch (Exception e) {
            // Any failure, including a manifest lacking required attributes, removes a partly or
            // fully exploded directory before being rethrown as IllegalArgumentException.
            FileUtils.deleteQuietly(packageInfo.explodedPackage);
            throw new IllegalArgumentException("Cannot import uploaded package because it does not exist or is not a .dar or unpacked package", e);
        } finally {
            // The archive is deleted on success too, since only the exploded copy is used
            // afterwards.
            FileUtils.deleteQuietly(archive);
        }
        return packageInfo;
    }

    @Override
    public String importPackage(PackageInfo packageInfo) {
        File manifestFileForUnpackedPackage = PackageScanner.getManifestFileForUnpackedPackage(packageInfo.explodedPackage);
        Manifest manifest = UnpackedPackageManifestImporter.readManifest(manifestFileForUnpackedPackage);

        List<ConfigurationItemEntity> toCreate = Lists.newArrayList();

        ConfigurationItemEntity applicationEntity = UnpackedPackageManifestImporter.createApplicationEntity(manifest);
        // An existing application is read back and reused, so it is not created again and the
        // package id builds on the stored entity.
        if (repositoryService.checkNodeExists(applicationEntity.getId())) {
            applicationEntity = (ConfigurationItemEntity) repositoryService.read(applicationEntity.getId());
        } else {
            toCreate.add(applicationEntity);
        }

        ConfigurationItemEntity deploymentPackage = UnpackedPackageManifestImporter.createDeploymentPackageEntity(manifest, applicationEntity);
        // A deployment package with the same application and version is rejected before any
        // section is processed.
        if (repositoryService.checkNodeExists(deploymentPackage.getId())) {
            throw new ImportFailedException("The package %s is already imported.", deploymentPackage.getId());
        }

        toCreate.add(deploymentPackage);

        // Each named manifest section becomes one entity; a section without CI-Type goes down the
        // artifact path, where it fails for the missing type.
        for (Map.Entry<String, Attributes> entry : manifest.getEntries().entrySet()) {
            if (UnpackedPackageManifestImporter.isMiddlewareResource(entry)) {
                ConfigurationItemEntity resource = UnpackedPackageManifestImporter.createMiddlewareResourceEntity(deploymentPackage, packageInfo.explodedPackage, entry);
                toCreate.add(resource);
            } else {
                ArtifactEntity artifact = UnpackedPackageManifestImporter.createArtifactEntity(deploymentPackage, packageInfo.explodedPackage, entry, artifactImporters);
                toCreate.add(artifact);
            }
        }

        // The array holds the whole batch so each entity is validated in the context of every
        // other entity about to be created.
        ConfigurationItemEntity[] toCreateArray = Iterables.toArray(toCreate, ConfigurationItemEntity.class);
        List<ValidationMessage> messages = Lists.newArrayList();

        for (ConfigurationItemEntity entity : toCreate) {
            Validator.Validations validations = validator.validate(entity, toCreateArray);
            messages.addAll(validations);
        }

        // All messages are collected first, so one failure reports every validation error, and
        // nothing reaches the repository unless all pass.
        if (!messages.isEmpty()) {
            throw new ImportFailedException("Import failed with the following validation errors %s", messages.toString());
        }

        repositoryService.create(toCreateArray);
        return deploymentPackage.getId();
    }

    @Override
    public void cleanUp(PackageInfo packageInfo) {
        // Only packages that came from a dar archive have an exploded copy of their own; an
        // unpacked directory is the original and is kept.
        if (packageInfo.originalPackage != null && packageInfo.originalPackage.endsWith("dar")) {
            FileUtils.deleteQuietly(packageInfo.explodedPackage);
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(ImporterServiceImpl.class);

    /**
     * Raised for an already imported package and for validation errors; the annotation gives it
     * status code 400.
     */
    @HttpResponseCodeResult(statusCode = 400)
    class ImportFailedException extends DeployitException {
        public ImportFailedException(String template, Object... args) {
            super(template, args);
        }
    }
}
