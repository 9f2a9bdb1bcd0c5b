/*
 * Imports application packages into the repository and lists the packages available for import. At
 * start-up it creates an instance of each concrete Importer found by scanning, ordered so the two
 * DAR importers are tried last. importPackage hands the source to the first importer that can
 * handle it. doImport then prepares the package, decides between an initial import and an upgrade,
 * checks permission and duplicates, imports the entities and scans placeholders. It gathers every
 * configuration item to create, validates them together and creates them in one repository call,
 * while finally blocks clean up the import source and the importer's prepared package.
 */
package com.torrotro.deployit.service.importer;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrotro.deployit.engine.replacer.Placeholders;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Application;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.DeploymentPackage;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployable;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.deployit.repository.ConfigurationItemData;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.permission.DeployitPermissions;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.server.api.importer.ImportSource;
import com.torrotro.deployit.server.api.importer.ImportedPackage;
import com.torrotro.deployit.server.api.importer.Importer;
import com.torrotro.deployit.server.api.importer.ImportingContext;
import com.torrotro.deployit.server.api.importer.ListableImporter;
import com.torrotro.deployit.server.api.importer.PackageInfo;
import com.torrotro.deployit.server.api.util.IdGenerator;
import com.torrotro.deployit.service.replacement.MustachePlaceholderScanner;
import com.torrotro.deployit.service.replacement.PlaceholderScanningFailedException;
import com.torrotro.deployit.service.validation.Validator;

import java.io.File;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;

import nl.javadude.scannit.Scannit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ImporterServiceImpl implements ImporterService {

    private RepositoryService repositoryService;
    private Validator validator;

    private File importablePackageDirectory;
    /**
     * Order matters, because importPackage uses the first importer whose canHandle accepts the
     * source.
     */
    private List<Importer> importers = Lists.newArrayList();

    @Autowired
    public ImporterServiceImpl(RepositoryService repositoryService, Validator validator) {
        this.repositoryService = repositoryService;
        this.validator = validator;
    }

    @PostConstruct
    public void initImporters() {
        // Interfaces and abstract classes among the scanned subtypes are skipped below.
        Set<Class<? extends Importer>> importers = Scannit.getInstance().getSubTypesOf(Importer.class);
        logger.debug("Found importers: {}", importers);
        for (Class<? extends Importer> importer : importers) {
            try {
                if (!importer.isInterface() && !Modifier.isAbstract(importer.getModifiers())) {
                    // The two DAR importers are left out here and added after sorting.
                    // XmlManifestDarImporter is built with the repository service rather than
                    // through the no-argument constructor that newInstance uses.
                    if (!(importer.equals(ManifestBasedDarImporter.class) || importer.equals(XmlManifestDarImporter.class))) {
                        logger.debug("Importer {} registered.", importer);
                        // newInstance needs an accessible no-argument constructor. Any failure
                        // stops initialisation with an IllegalStateException that names the class.
                        this.importers.add(importer.newInstance());
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("Could not instantiate importer: " + importer, e);
            }
        }
        // Sorting by simple class name gives a fixed order whatever the scan order; for example,
        // BImporter and AImporter end up as AImporter, BImporter.
        Collections.sort(this.importers, new Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                return o1.getClass().getSimpleName().compareTo(o2.getClass().getSimpleName());
            }
        });
        // These are appended after sorting, so both DAR importers are consulted only when no other
        // importer accepts the source. The XML manifest importer is tried before the
        // manifest-based one.
        this.importers.add(new XmlManifestDarImporter(repositoryService));
        this.importers.add(new ManifestBasedDarImporter());
        logger.debug("Importer {} registered.", XmlManifestDarImporter.class);
        logger.debug("Importer {} registered.", ManifestBasedDarImporter.class);

        logger.info("Importers configured in Deployit: {}", this.importers);
    }

    public void setImportablePackageDirectory(File importablePackageDirectory) {
        this.importablePackageDirectory = importablePackageDirectory;
    }

    public File getImportablePackageDirectory() {
        return importablePackageDirectory;
    }

    /**
     * Only importers that implement ListableImporter contribute. Their names are merged and sorted
     * alphabetically, and duplicates are kept.
     */
    public List<String> listPackages() {
        List<String> packagesFound = Lists.newArrayList();
        for (Importer importer : importers) {
            if (importer instanceof ListableImporter) {
                packagesFound.addAll(((ListableImporter) importer).list(importablePackageDirectory));
            }
        }
        Collections.sort(packagesFound);
        return packagesFound;
    }

    /**
     * Returns the id of the imported version. If no importer can handle the source, an
     * ImporterException is thrown; the source is cleaned up in every case.
     */
    public String importPackage(final ImportSource source) {
        try {
            for (Importer importer : importers) {
                if (importer.canHandle(source)) {
                    return doImport(source, importer);
                }
            }
            throw new ImporterException("Unable to obtain the package to import from the import source");
        } finally {
            source.cleanUp();
        }
    }

    private String doImport(final ImportSource source, Importer importer) {
        ImportingContext ctx = new DefaultImportingContext();

        PackageInfo packageInfo = importer.preparePackage(source, ctx);

        // The upgrade decision selects which permission is checked. When the application already
        // exists, isUpgrade also sets the package's directories.
        boolean isUpgrade = isUpgrade(packageInfo);

        checkPermission(isUpgrade, packageInfo);

        checkImported(packageInfo);

        // This try covers importing, placeholder scanning, validation and creation. The importer
        // cleans up its package whether these steps succeed or one of them fails.
        try {
            ImportedPackage importedPackage = importer.importEntities(packageInfo, ctx);

            scanPlaceholders(importedPackage);

            final Set<ConfigurationItem> toCreate = Sets.newHashSet();
            createEntities(importedPackage, isUpgrade, toCreate);

            validate(toCreate);

            // All items are created in a single call, and only after the whole set has passed
            // validation.
            repositoryService.create(toCreate.toArray(new ConfigurationItem[toCreate.size()]));
            return importedPackage.getVersion().getId();
        } finally {
            importer.cleanUp(packageInfo, ctx);
        }
    }

    private void scanPlaceholders(ImportedPackage importedPackage) {
        // Only deployment packages are scanned, and within them only SourceArtifact deployables.
        // Any RuntimeException from the scanner is rethrown through
        // PlaceholderScanningFailedException together with the deployable's id.
        if ((importedPackage.getVersion() instanceof DeploymentPackage)) {
            for (Deployable deployable : importedPackage.getDeployables()) {
                if (deployable instanceof SourceArtifact) {
                    try {
                        Placeholders.scanPlaceholders((SourceArtifact) deployable, new MustachePlaceholderScanner());
                    } catch (RuntimeException re) {
                        PlaceholderScanningFailedException.throwException(deployable.getId(), re);
                    }
                }
            }
        }
    }

    private void checkImported(PackageInfo packageInfo) {
        // Rejects a version whose generated id already exists in the repository.
        if (repositoryService.exists(IdGenerator.generateId(packageInfo.getApplicationId(), packageInfo.getApplicationVersion()))) {
            throw new ImporterException("Already imported version %s of application %s", packageInfo.getApplicationVersion(), packageInfo.getApplicationName());
        }

        // The parent path of the application id must exist; for example, "dir1/dir2/App" requires
        // "dir1/dir2". An id without "/" comes back unchanged, so the check then looks for the id
        // itself.
        final String dirs = subStringBeforeLast(packageInfo.getApplicationId(), "/");
        if(!repositoryService.exists(dirs)) {
            throw new ImporterException("The directory structure [%s] specified for the import of application [%s] does not exist.",
                    dirs, subStringAfterLast(packageInfo.getApplicationId(), "/"));
        }
    }

    private void createEntities(ImportedPackage importedPackage, boolean isUpgrade, Set<ConfigurationItem> toCreateCollector) {
        // On an upgrade the application already exists, so only the new version and its contents
        // are collected.
        if (!isUpgrade)
            toCreateCollector.add(importedPackage.getApplication());
        toCreateCollector.add(importedPackage.getVersion());
        if ((importedPackage.getVersion() instanceof DeploymentPackage)) {
            // Copied into a set so that duplicate deployables are added and walked only once.
            final Set<? extends ConfigurationItem> deployables = Sets.newHashSet(importedPackage.getDeployables());
            toCreateCollector.addAll(deployables);

            for (ConfigurationItem ci : deployables) {
                createEmbeddeds(ci, toCreateCollector);
            }
        }
    }

    /**
     * Walks depth-first through every set-of-CI property whose referenced type is an embedded
     * deployable. It adds each embedded item and then that item's own embeddeds.
     */
    private void createEmbeddeds(ConfigurationItem ci, Set<ConfigurationItem> toCreateCollector) {
        final Collection<PropertyDescriptor> propertyDescriptors = ci.getType().getDescriptor().getPropertyDescriptors();
        for (PropertyDescriptor propertyDescriptor : propertyDescriptors) {
            if (propertyDescriptor.getKind() == PropertyKind.SET_OF_CI) {
                if (propertyDescriptor.getReferencedType().getDescriptor().isAssignableTo(EmbeddedDeployable.class)) {
                    final Collection<ConfigurationItem> embeddeds = (Collection<ConfigurationItem>) propertyDescriptor.get(ci);
                    for (ConfigurationItem embedded : embeddeds) {
                        // Skipping items already collected keeps the recursion from revisiting an
                        // item reached by more than one path or through a cycle.
                        if (!toCreateCollector.contains(embedded)) {
                            toCreateCollector.add(embedded);
                            createEmbeddeds(embedded, toCreateCollector);
                        }
                    }
                }
            }
        }
    }

    private void validate(Set<ConfigurationItem> toCreate) {
        List<ValidationMessage> msgs = Lists.newArrayList();
        for (ConfigurationItem toCreateEntity : toCreate) {
            // Each item is validated against a copy of the whole set, so references between items
            // being imported can be resolved. Messages from all items are collected before the
            // import fails.
            msgs.addAll(validator.validate(toCreateEntity, Lists.newArrayList(toCreate)));
        }
        if (!msgs.isEmpty()) {
            throw new ImporterException("Import failed with the following validation errors %s", msgs.toString());
        }
    }

    /*
     * This method checks if the application already exists or not,
     * if the application is specified by a path, then that path is compared and an exception is thrown
     * if it differs from the path of an app with the same name that exists.
     */
    private boolean isUpgrade(PackageInfo packageInfo) {
        String appId = null;
        // For "dir1/App" the name searched for is "App" and locationSpecified is true. For plain
        // "App" any existing location is accepted.
        String appName = subStringAfterLast(packageInfo.getApplicationName(), "/");
        boolean locationSpecified = packageInfo.getApplicationName().contains("/");
        List<ConfigurationItemData> applications = repositoryService.list(new SearchParameters().setType(Type.valueOf(Application.class)).setName(appName));
        for (ConfigurationItemData application : applications) {
            // A second match fails this check, so more than one application with the same name
            // stops the import.
            Preconditions.checkState(appId == null, "Found more than 1 udm.Application with the same name: [%s] and [%s]", appId, application);
            appId = application.getId(); // this piece of code is always executed at most one time.

        }
        if (appId != null) {
            if (locationSpecified && !appId.equals(packageInfo.getApplicationId())) {
                throw new ImporterException("The manifest contains the path [%s] to import the application into, but the application exists at the path [%s]", packageInfo.getApplicationId(), appId);
            }

            // restore directories if we are doing an upgrade
            packageInfo.setDirectories(appId.substring(Metadata.ConfigurationItemRoot.APPLICATIONS.getRootNodeName().length(), appId.length() - packageInfo.getApplicationName().length()));
            return true;

        }
        return false;
    }

    /*
     * Simply return the remainder of the string after the last occurrence of sep.
     */
    private String subStringAfterLast(String s, String sep) {
        // For example, ("dir1/dir2/App", "/") gives "App"; a string without the separator comes
        // back whole.
        if (s.contains(sep)) {
            return s.substring(s.lastIndexOf(sep) + sep.length());
        } else {
            return s;
        }

    }

    /*
     * Simply return the beginning of the string before the last occurrence of sep.
     */
    private String subStringBeforeLast(String s, String sep) {
        // For example, ("dir1/dir2/App", "/") gives "dir1/dir2"; a string without the separator
        // comes back whole.
        if (s.contains(sep)) {
            return s.substring(0, s.lastIndexOf(sep));
        } else {
            return s;
        }

    }


    /**
     * Upgrades need IMPORT_UPGRADE and first imports need IMPORT_INITIAL. Both are checked against
     * the application id.
     */
    private void checkPermission(boolean isUpgrade, PackageInfo packageInfo) {
        if (isUpgrade) {
            checkPermission(DeployitPermissions.IMPORT_UPGRADE, packageInfo.getApplicationId());
        } else {
            checkPermission(DeployitPermissions.IMPORT_INITIAL, packageInfo.getApplicationId());
        }
    }

    /**
     * Package-private. Throws PermissionDeniedException when the permission's handler refuses the
     * given id.
     */
    void checkPermission(Permission permission, String onConfigurationItems) {
        if (!permission.getPermissionHandler().hasPermission(onConfigurationItems)) {
            throw PermissionDeniedException.forPermission(permission, onConfigurationItems);
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(ImporterServiceImpl.class);
}
