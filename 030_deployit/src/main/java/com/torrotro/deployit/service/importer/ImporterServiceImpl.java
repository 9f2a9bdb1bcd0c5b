/*
 * Imports deployment packages into the repository by handing each source to importers found on the
 * classpath at startup. initImporters creates every concrete Importer subtype and sorts them by
 * simple class name, and importPackage gives the source to the first one whose canHandle accepts
 * it. doImport then has that importer prepare the package info and decides whether the application
 * already exists. It checks the matching permission, rejects a version already stored, imports the
 * entities, scans placeholders, validates the whole batch and creates it in one repository call.
 * listPackages merges the names offered by listable importers.
 */
package com.torrotro.deployit.service.importer;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.torrotro.deployit.exception.DeployitException;
import com.torrotro.deployit.exception.HttpResponseCodeResult;
import com.torrotro.deployit.plugin.api.reflect.ReflectionsHolder;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Application;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.DeploymentPackage;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.deployit.repository.ConfigurationItemData;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.server.api.importer.ImportSource;
import com.torrotro.deployit.server.api.importer.ImportedPackage;
import com.torrotro.deployit.server.api.importer.Importer;
import com.torrotro.deployit.server.api.importer.ListableImporter;
import com.torrotro.deployit.server.api.importer.PackageInfo;
import com.torrotro.deployit.server.api.util.IdGenerator;
import com.torrotro.deployit.service.replacement.MustachePlaceholderScanner;
import com.torrotro.deployit.service.validation.Validator;

import java.io.File;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * DAR packages are imported to Deploy IT when their version is unique within Deploy IT. Iterates over importers to
 * find one that handles the source, checks permissions, imports the entities, validates them and creates all of them.
 */
public class ImporterServiceImpl implements ImporterService {
    /**
     * Directory passed to each listable importer in listPackages; it stays null until the setter
     * is called.
     */
    private File importablePackageDirectory;

    private RepositoryService repositoryService;
    private Validator validator;

    /**
     * Filled and sorted once by initImporters; this order decides which importer wins when several
     * can handle the same source.
     */
    private List<Importer> importers = Lists.newArrayList();

    @Autowired
    public ImporterServiceImpl(RepositoryService repositoryService, Validator validator) {
        this.repositoryService = repositoryService;
        this.validator = validator;
    }

    /**
     * Runs after construction. Interfaces and abstract classes among the found subtypes are
     * skipped, and every other one is built through its no-argument constructor. Any failure
     * aborts startup with an IllegalStateException instead of leaving the service with a partial
     * importer list.
     */
    @SuppressWarnings("rawtypes")
    @PostConstruct
    public void initImporters() {
        final Set<Class<? extends Importer>> importerClasses =
                ReflectionsHolder.getSubTypesOf(Importer.class);
        logger.debug("Found importers: {}", importerClasses);

        // Use reflection to instantiate importers.
        for (Class<? extends Importer> importerClass : importerClasses) {
            try {
                if (!importerClass.isInterface() && !Modifier.isAbstract(importerClass.getModifiers())) {
                    logger.debug("Importer {} registered.", importerClass);
                    importers.add(importerClass.newInstance());
                }
            } catch (Exception e) {
                // configuration error - throw unchecked exception
                throw new IllegalStateException("Could not instantiate importer: " + importerClass, e);
            }
        }

        // Order importers based on their name alphabetically
        Collections.sort(importers, new Comparator<Object>() {
            // Compares simple names only, so two importers from different packages with the same
            // simple name compare equal and keep the order the set gave them, since
            // Collections.sort is stable.
            @Override
            public int compare(Object o1, Object o2) {
                return o1.getClass().getSimpleName().compareTo(o2.getClass().getSimpleName());
            }
        });
        logger.info("Importers configured in Deployit: {}", importers);
    }

    /**
     * Sets the directory containing the deployment packages to be imported. This directory is scanned when listPackages
     * is called.
     * 
     * @param importablePackageDirectory
     */
    public void setImportablePackageDirectory(File importablePackageDirectory) {
        this.importablePackageDirectory = importablePackageDirectory;
    }

    @Override
    public File getImportablePackageDirectory() {
        return importablePackageDirectory;
    }

    /**
     * Lists all the listable importers and returns their listed packages
     */
    @Override
    public List<String> listPackages() {
        // Results of all listable importers are joined and sorted as one list; a name listed by
        // two importers appears twice.
        List<String> scannedPackages = Lists.newArrayList();
        for (Importer importer : importers) {
            if (importer instanceof ListableImporter) {
                scannedPackages.addAll(((ListableImporter) importer).list(importablePackageDirectory));
            }
        }
        Collections.sort(scannedPackages);
        return scannedPackages;
    }

    /**
     * Iterates importers to find one that can handle the source of the package and then imports it
     * 
     * @param importSource
     *            the source of the package to be imported.
     * @return the id of the imported package
     */
    @Override
    public String importPackage(final ImportSource importSource) {
        // The finally releases the import source whether an importer succeeds, throws, or none
        // accepts it, in which case the exception below is thrown.
        try {
            for (Importer importer : importers) {
                if (importer.canHandle(importSource)) {
                    return doImport(importSource, importer);
                }
            }
            throw new ImporterException("Unable to obtain the package to import from the import source");
        } finally {
            importSource.cleanUp();
        }
    }

    /**
     * Order matters here: isUpgrade may rewrite the application name in packageInfo before the
     * permission and duplicate-version checks read it, and both checks run before any entities are
     * imported. The result is the id of the imported version.
     */
    private String doImport(ImportSource importSource, Importer importer) {
        final DefaultImportingContext importingContext = new DefaultImportingContext();
        PackageInfo packageInfo = importer.preparePackage(importSource, importingContext);
        boolean isUpgrade = isUpgrade(packageInfo);
        checkPermission(isUpgrade, packageInfo);
        checkImported(packageInfo);
        // From here on, the importer's cleanUp runs whether placeholder scanning, validation or
        // creation fails.
        try {
            ImportedPackage importedPackage = importer.importEntities(packageInfo, importingContext);
            scanPlaceholders(importedPackage);
            List<ConfigurationItem> toCreate = createEntities(importedPackage, isUpgrade);
            validate(toCreate);
            // All items reach the repository in a single create call, only after validation has
            // passed for the whole batch.
            repositoryService.create(toCreate.toArray(new ConfigurationItem[toCreate.size()]));
            return importedPackage.getVersion().getId();
        } finally {
            importer.cleanUp(packageInfo, importingContext);
        }
    }

    /**
     * Only deployment-package versions are scanned, and within them only SourceArtifact
     * deployables, each with a fresh MustachePlaceholderScanner. A RuntimeException from scanning
     * is wrapped so that the failure names the deployable id and maps to status 400.
     */
    private void scanPlaceholders(ImportedPackage importedPackage) {
        if (importedPackage.getVersion() instanceof DeploymentPackage) {
            for (Deployable deployable : importedPackage.getDeployables()) {
                if (deployable instanceof SourceArtifact) {
                    try {
                        ((SourceArtifact) deployable).initPlaceholders(new MustachePlaceholderScanner());
                    } catch (RuntimeException e) {
                        throw new PlaceholderScanningFailedException(
                                e,
                                "Unable to scan placeholders in [%s]. See: http://docs.vendor.example/faq/#placeholder-scanning",
                                deployable.getId());
                    }
                }
            }
        }

    }

    /**
     * Rejects the import when the repository already holds the id generated from the application
     * id and version, so each version can be imported only once.
     */
    private void checkImported(PackageInfo packageInfo) {
        if (repositoryService.exists(IdGenerator.generateId(packageInfo.getApplicationId(),
                packageInfo.getApplicationVersion()))) {
            throw new ImporterException("Already imported version %s of application %s",
                    packageInfo.getApplicationVersion(), packageInfo.getApplicationName());
        }
    }

    /**
     * Builds the items in creation order: the application, only on an initial import because an
     * upgrade reuses the stored one, then the version, then its deployables when the version is a
     * DeploymentPackage. For example, a new application whose package has two deployables yields
     * four items.
     */
    private List<ConfigurationItem> createEntities(ImportedPackage importedPackage, boolean isUpgrade) {
        List<ConfigurationItem> result = Lists.newArrayList();
        if (!isUpgrade) {
            result.add(importedPackage.getApplication());
        }
        result.add(importedPackage.getVersion());
        if (importedPackage.getVersion() instanceof DeploymentPackage) {
            result.addAll(importedPackage.getDeployables());
        }
        return result;
    }

    /**
     * Each item is validated against the full batch, so references between new items can be
     * checked. All messages are gathered first and reported in one ImporterException, and nothing
     * is created if any item fails.
     */
    private void validate(List<ConfigurationItem> toCreate) {
        List<Object> validationMessages = Lists.newArrayList();
        for (ConfigurationItem ci : toCreate) {
            validationMessages.addAll(validator.validate(ci, toCreate));
        }
        if (!validationMessages.isEmpty()) {
            throw new ImporterException("Import failed with the following validation errors %s",
                    validationMessages.toString());
        }
    }

    // details about udm.Application are retained and to be reused
    private boolean isUpgrade(PackageInfo packageInfo) {
        // Looks for a stored application whose last id segment equals the package's application
        // name; a second match fails the Preconditions check with an IllegalStateException.
        List<ConfigurationItemData> apps = repositoryService.list(new SearchParameters().setType(Type
                .valueOf(Application.class)));
        String result = null;
        for (ConfigurationItemData cid : apps) {
            if (subStringAfterLast(cid.getId(), "/").equals(packageInfo.getApplicationName())) {
                Preconditions
                        .checkState(result == null, "Found more than 1 udm.Application with the same name: [%s] and [%s]",
                                result, cid);
                result = cid.getId();
            }
        }
        // On a match the application name becomes the stored id without the applications root node
        // name and its slash. For example, with a root named R, the id R/team/MyApp sets the name
        // to team/MyApp.
        if (result != null) {
            packageInfo.setApplicationName(result.substring(Metadata.ConfigurationItemRoot.APPLICATIONS
                    .getRootNodeName().length() + 1/* / */));
            return true;
        }
        return false;
    }

    /**
     * Returns what follows the last occurrence of search, or the whole string when it is absent:
     * a/b/MyApp with a slash gives MyApp, and MyApp stays MyApp.
     */
    private String subStringAfterLast(String string, String search) {
        if (string.contains(search)) {
            return string.substring(string.lastIndexOf(search) + search.length());
        }
        return string;
    }

    /**
     * An upgrade needs IMPORT_UPGRADE and a first import needs IMPORT_INITIAL, both checked
     * against the package's application id.
     */
    private void checkPermission(boolean isUpgrade, PackageInfo packageInfo) {
        if (isUpgrade) {
            checkPermission(Permission.IMPORT_UPGRADE, packageInfo.getApplicationId());
        } else {
            checkPermission(Permission.IMPORT_INITIAL, packageInfo.getApplicationId());
        }
    }

    /**
     * Checks if user has permission for an application and role inferred.
     * 
     * @param permission
     *            the permission to check.
     * @param applicationId
     *            ID of the application.
     */
    void checkPermission(Permission permission, String applicationId) {
        // The permission's own handler decides; a refusal throws PermissionDeniedException naming
        // the permission and the application id.
        if (!permission.getPermissionHandler().hasPermission(applicationId)) {
            throw PermissionDeniedException.forPermission(permission, applicationId);
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(ImporterServiceImpl.class);

    /**
     * Inner exception for placeholder scanning failures, reported with HTTP status 400 like
     * ImporterException.
     */
    @HttpResponseCodeResult(statusCode = 400)
    private class PlaceholderScanningFailedException extends DeployitException {
        public PlaceholderScanningFailedException(Exception e, String message, Object... objects) {
            super(e, message, objects);
        }
    }
}
