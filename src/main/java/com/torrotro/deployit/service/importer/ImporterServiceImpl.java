/*
 * Imports application packages into the repository. It picks the first registered importer that
 * accepts a source, checks upgrade status, permission and duplicates, collects the package's
 * configuration items, validates them and publishes a single create command on the event bus.
 * Importers are found by a classpath scan at startup and sorted by simple class name, and
 * XmlManifestDarImporter is appended last so it is tried only after every other importer declines.
 * Each import gets a fresh context that preparePackage, importEntities, scanPlaceholders and the
 * importer's cleanUp share. Package listing asks each listable importer about the directory set
 * through the setter.
 */
package com.torrotro.deployit.service.importer;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.Files;
import com.torrotro.deployit.engine.spi.command.CreateCisCommand;
import com.torrotro.deployit.engine.spi.command.RepositoryBaseCommand;
import com.torrotro.deployit.event.EventBusHolder;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Application;
import com.torrotro.deployit.plugin.api.udm.CompositePackage;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.DeploymentPackage;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployable;
import com.torrotro.deployit.plugin.api.udm.Version;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.deployit.repository.ConfigurationItemData;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.deployit.security.permission.DeployitPermissions;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.server.api.importer.ImportSource;
import com.torrotro.deployit.server.api.importer.ImportedPackage;
import com.torrotro.deployit.server.api.importer.Importer;
import com.torrotro.deployit.server.api.importer.ImportingContext;
import com.torrotro.deployit.server.api.importer.ListableImporter;
import com.torrotro.deployit.server.api.importer.PackageInfo;
import com.torrotro.deployit.server.api.util.IdGenerator;
import com.torrotro.deployit.service.validation.Validator;
import com.torrotro.overthere.local.LocalFile;
import com.torrotro.xlplatform.artifact.ArtifactEnricher;

import de.schlichtherle.truezip.file.TFile;

import java.io.File;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import nl.javadude.scannit.Scannit;
import nl.javadude.t2bus.event.strategy.ThrowingRuntimeExceptionHandlerStrategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Does the importing by calling the available importers.
 *
 */
public class ImporterServiceImpl implements ImporterService {
    private static final Logger logger = LoggerFactory.getLogger(ImporterServiceImpl.class);

    private RepositoryService repositoryService;
    private RoleService roleService;
    private Validator validator;
    /**
     * Set only through the setter, so it stays null until configured; it is passed unchanged to
     * every listable importer in listPackages.
     */
    private File importablePackageDirectory;

    /**
     * Order matters: importPackage uses the first importer whose canHandle returns true, so
     * position decides which importer wins when several accept a source.
     */
    private List<Importer> importers = Lists.newArrayList();

    @Autowired
    public ImporterServiceImpl(RepositoryService repositoryService, RoleService roleService,
            Validator validator) {
        this.repositoryService = repositoryService;
        this.roleService = roleService;
        this.validator = validator;
    }

    /**
     * Must run before importPackage or listPackages are used; until then the list is empty and
     * every import fails with the format error.
     */
    @PostConstruct
    public void initImporters() {
        // This local set shadows the field; the loop adds instances to this.importers, not to the
        // scanned set.
        Set<Class<? extends Importer>> importers = Scannit.getInstance().getSubTypesOf(Importer.class);
        logger.debug("Found importers: {}", importers);
        for (Class<? extends Importer> importer : importers) {
            // Interfaces and abstract classes are skipped because newInstance cannot create them;
            // every remaining class needs an accessible no-argument constructor.
            try {
                // XmlManifestDarImporter is not instantiated here; it is added after sorting
                if (!importer.isInterface() && !Modifier.isAbstract(importer.getModifiers()) && !importer.equals(XmlManifestDarImporter.class)) {
                    logger.debug("Importer {} registered.", importer);
                    this.importers.add(importer.newInstance());
                }
            } catch (Exception e) {
                // A single importer that cannot be instantiated aborts initialisation instead of
                // being skipped.
                throw new IllegalStateException("Could not instantiate importer: " + importer, e);
            }
        }
        // Sorting by simple name makes the order independent of scan order; Collections.sort is
        // stable, so two classes with the same simple name keep their scan order relative to each
        // other.
        Collections.sort(this.importers, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                return o1.getClass().getSimpleName().compareTo(o2.getClass().getSimpleName());
            }
        });
        // we keep it at the end
        this.importers.add(new XmlManifestDarImporter(repositoryService));
        logger.debug("Importer {} registered.", XmlManifestDarImporter.class);

        logger.info("Importers configured in XL Deploy: {}", this.importers);
    }

    public void setImportablePackageDirectory(File importablePackageDirectory) {
        this.importablePackageDirectory = importablePackageDirectory;
    }

    @Override
    public File getImportablePackageDirectory() {
        return this.importablePackageDirectory;
    }

    @Override
    public List<String> listPackages() {
        // Names from all listable importers are merged and sorted alphabetically; a name reported
        // by two importers appears twice.
        List<String> packagesFound = Lists.newArrayList();

        for (Importer importer : importers) {
            if (importer instanceof ListableImporter) {
                packagesFound.addAll(((ListableImporter) importer).list(importablePackageDirectory));
            }
        }

        Collections.sort(packagesFound);
        return packagesFound;
    }

    @Override
    public String importPackage(ImportSource source) {
        try {
            for (Importer importer : importers) {
                if (importer.canHandle(source)) {
                    return doImport(source, importer);
                }
            }
            throw new ImporterException("The selected file does not have the expected format for an importable package");
        } finally {
            source.cleanUp();
        }
    }

    private String doImport(ImportSource source, Importer importer) {
        // One context per import, shared by preparation, entity import, placeholder scanning and
        // importer cleanup.
        final ImportingContext ctx = new DefaultImportingContext();
        // preparePackage runs outside the try, so if it throws, importer.cleanUp is not called;
        // only the source cleanup in importPackage runs.
        PackageInfo packageInfo = importer.preparePackage(source, ctx);
        try {

            // Check if the package is an upgrade.
            boolean isUpgrade = isUpgrade(packageInfo);

            // NOTE: I have to do this after having called isUpgrade(), since I don't know the id of the application
            checkPermission(isUpgrade, packageInfo);

            // Runs after the upgrade check and the permission check, and rejects a version already
            // present or a target directory that does not exist.
            checkImported(packageInfo);

            // Entities are imported only after all checks pass, so a rejected package never
            // reaches importEntities.
            ImportedPackage importedPackage = importer.importEntities(packageInfo, ctx);

            // Runs before collection and validation, so whatever enrich changes on the artifacts
            // is part of what is validated and created.
            scanPlaceholders(importedPackage, ctx);

            // Collect all generated ci's before validation to be able to pass them on to the validator.
            Set<ConfigurationItem> toCreate = Sets.newHashSet();
            // A set, so an item reachable through several properties is created only once.
            createEntities(importedPackage, isUpgrade, toCreate);

            // Validation throws before anything is published, leaving the repository untouched on
            // failure.
            validate(toCreate);

            if (isUpgrade) {
                // On an upgrade the application is not in the create set, so the existing one is
                // read and linked to the new version.
                Application application = repositoryService.read(packageInfo.getApplicationId());
                importedPackage.getVersion().setApplication(application);
            }
            // Create the entities.
            RepositoryBaseCommand event = new CreateCisCommand(Lists.newArrayList(toCreate));
            // All collected items travel in one command rather than one command per item.
            publishCommand(event);

            // The returned value is the id of the new version, not of the application.
            return importedPackage.getVersion().getId();
        } finally {
            importer.cleanUp(packageInfo, ctx);
        }
    }

    /**
     * Publishes the command on the event bus.
     */
    private void publishCommand(RepositoryBaseCommand event) {
        // The command carries the current user name and role names, so it is executed under the
        // caller's identity.
        final List<String> roles = listMyRoles();
        event.setSecurityContext(Permissions.getAuthenticatedUserName(), roles);
        EventBusHolder.publish(event, new ThrowingRuntimeExceptionHandlerStrategy());
    }

    private ArrayList<String> listMyRoles() {
        // Iterables.transform gives a lazy view mapping each Role to its name; copying it into an
        // ArrayList evaluates the mapping once here.
        final ArrayList<String> roles = Lists.<String> newArrayList(Iterables.transform(roleService
                .getRolesFor(Permissions.getAuthentication()), new Function<Role, String>() {
            @Override
            public String apply(Role input) {
                return input.getName();
            }
        }));
        return roles;
    }

    private void scanPlaceholders(ImportedPackage importedPackage, ImportingContext ctx) {
        // Only deployment-package versions are scanned; other version types skip enrichment
        // entirely.
        if (importedPackage.getVersion() instanceof DeploymentPackage) {
            // One temporary directory serves all artifacts of the package; it is appended to the
            // context's temporaryFiles attribute, which must already hold a List or the add fails.
            File tempDir = Files.createTempDir();
            ((List) ctx.getAttribute("temporaryFiles")).add(new TFile(tempDir));

            for (Deployable deployable : importedPackage.getDeployables()) {
                // Only source artifacts are enriched; other deployables pass through unchanged.
                if (deployable instanceof SourceArtifact) {
                    SourceArtifact sourceArtifact = (SourceArtifact) deployable;
                    ArtifactEnricher artifactEnricher =
                            new ArtifactEnricher(
                                    sourceArtifact,
                                    new WorkDir((LocalFile) LocalFile.valueOf(tempDir))
                            );
                    try {
                        // Any enrichment failure is wrapped in an ImporterException, aborting the
                        // import before validation.
                        artifactEnricher.enrich();
                    } catch (Exception e) {
                        throw new ImporterException(e);
                    }
                }
            }
        }
    }

    /**
     * Checks if this package has already been imported.
     */
    private void checkImported(PackageInfo packageInfo) {
        // The version id is derived from the application id and version, so the same version of
        // the same application cannot be imported twice.
        if (repositoryService.exists(IdGenerator.generateId(packageInfo.getApplicationId(), packageInfo.getApplicationVersion()))) {
            throw new ImporterException("Already imported version %s of application %s", packageInfo.getApplicationVersion(),
                    packageInfo.getApplicationName());
        }

        // Check if the directory structure we're using exists
        String dirs = subStringBeforeLast(packageInfo.getApplicationId(),"/");
        // For an application id "Applications/dir/App" this checks that "Applications/dir" exists
        // and reports "App" if it does not; an id without "/" is checked whole.
        if (!repositoryService.exists(dirs)) {
            throw new ImporterException("The directory structure [%s] specified for the import of application [%s] does not exist.",
                    dirs, subStringAfterLast(packageInfo.getApplicationId(),"/")); }
    }

    private void createEntities(ImportedPackage importedPackage, boolean isUpgrade,
            Set<ConfigurationItem> toCreateCollector) {
        // Only a first import creates the application; an upgrade reuses the existing one.
        if (!isUpgrade) {
            toCreateCollector.add(importedPackage.getApplication());
        }
        Version version = importedPackage.getVersion();
        toCreateCollector.add(version);

        // Descriptors of the version's type, with the composite "packages" property removed.
        Collection<PropertyDescriptor> propertyDescriptors = filterExistingPackages(version);
        // Add all of the nested ci's
        propertyDescriptors.stream().forEach(pd -> {
            boolean isSetOfCI = (pd.getKind() == PropertyKind.SET_OF_CI);
            boolean isListOfCI = (pd.getKind() == PropertyKind.LIST_OF_CI);

            // At this level every set or list of CIs is taken, whereas nested levels take lists
            // only when their referenced type is an EmbeddedDeployable.
            if (isSetOfCI || isListOfCI) {
                Collection<ConfigurationItem> cis = (Collection) pd.get(version);
                // Add the ci itself
                toCreateCollector.addAll(Sets.newHashSet(cis));
                // recursively add the nested ci's
                cis.forEach(ci -> createNestedConfigurationItems(ci, toCreateCollector));
            }
        });

    }

    private Collection<PropertyDescriptor> filterExistingPackages(Version version) {
        final Collection<PropertyDescriptor> propertyDescriptors = version.getType().getDescriptor().getPropertyDescriptors();

        if (version instanceof CompositePackage) {
            // Dropping the property named "packages" keeps the CIs it holds out of the create set
            // for composite packages.
            return propertyDescriptors.stream().filter(pd -> !pd.getName().equals("packages")).collect(Collectors.toSet());
        }
        return propertyDescriptors;
    }

    private void createNestedConfigurationItems(ConfigurationItem ci,
            Set<ConfigurationItem> toCreateCollector) {
        final Collection<PropertyDescriptor> propertyDescriptors = ci.getType().getDescriptor().getPropertyDescriptors();
        for (PropertyDescriptor propertyDescriptor : propertyDescriptors) {
            boolean isSetOfCI = propertyDescriptor.getKind() == PropertyKind.SET_OF_CI;
            boolean isListOfCI = propertyDescriptor.getKind() == PropertyKind.LIST_OF_CI;
            // Sets of CIs are always followed; lists only when their referenced type is assignable
            // to EmbeddedDeployable.
            if (isSetOfCI || (isListOfCI
                    && propertyDescriptor.getReferencedType().getDescriptor().isAssignableTo(EmbeddedDeployable.class))) {
                final Collection<ConfigurationItem> embeddeds = (Collection) propertyDescriptor.get(ci);
                // The contains check relies on the items' equals and hashCode; an item already
                // collected is neither re-added nor descended into again.
                for (ConfigurationItem embedded : embeddeds) {
                    // breaking infinite recursion
                    if (!toCreateCollector.contains(embedded)) {
                        toCreateCollector.add(embedded);
                        createNestedConfigurationItems(embedded, toCreateCollector);
                    }
                }
            }
        }

    }

    private void validate(Set<ConfigurationItem> toCreate) {
        List<ValidationMessage> msgs = Lists.newArrayList();
        for (ConfigurationItem toCreateEntity : toCreate) {
            // Each item is validated with the whole batch as context, and messages from all items
            // are gathered before deciding.
            msgs.addAll(validator.validate(toCreateEntity, Lists.newArrayList(toCreate)));
        }
        if (!msgs.isEmpty()) {
            // Any message at all fails the import; the text lists every message collected.
            throw new ImporterException("Import failed with the following validation errors %s", msgs.toString());
        }
    }

    /**
     * Checks if the given application is already in the repository. If so, it sets the directories in the given package info.
     */
    private boolean isUpgrade(PackageInfo packageInfo) {

        String appId = null;
        // For a name "dir/App" the search uses "App" and locationSpecified becomes true; for a
        // plain "App" it stays false.
        String appName = subStringAfterLast(packageInfo.getApplicationName(),"/");
        boolean locationSpecified = packageInfo.getApplicationName().contains("/");

        // Try name and root
        List<ConfigurationItemData> applications = repositoryService.list(new SearchParameters().setType(Type.valueOf(Application.class))
                .setName(appName)
                .setAncestor(packageInfo.getApplicationRoot()));

        // A second match under the same root trips the precondition and throws
        // IllegalStateException naming both.
        for (ConfigurationItemData application : applications) {
            Preconditions.checkState(appId == null, "Found more than 1 [%s] with the same name: [%s] and [%s]",
                    application.getType(), appId, application);
            appId = application.getId();
        }

        if (appId != null) {
            // If the user specified the location, check if it matches existing location.
            if (locationSpecified) {
                // When the name carried a path, the existing application must sit at exactly that
                // id.
                if (!appId.equals(packageInfo.getApplicationId())) {
                    throw new ImporterException(
                            "The manifest contains the path [%s] to import the application into, but the application exists at the path [%s]",
                            packageInfo.getApplicationId(),
                            appId);
                }
            }

            // The directories are the slice between root and name: root "Applications", name
            // "App", id "Applications/dir/App" gives substring(12, 17) = "/dir/".
            packageInfo.setDirectories(appId.substring(packageInfo.getApplicationRoot().length(),
                    appId.length() - packageInfo.getApplicationName().length()));
            return true;
        }

        return false;
    }

    /**
     * Returns the part after the last separator, or the whole string if the separator is absent.
     */
    private String subStringAfterLast(String s, String sep) {
        // Uses the last occurrence: "a/b/c" gives "c".
        if (s.contains(sep)) {
            return s.substring(s.lastIndexOf(sep) + sep.length());
        }
        return s;
    }

    /**
     * "a/b/c" gives "a/b"; a string without the separator comes back whole.
     */
    private String subStringBeforeLast(String s, String sep) {
        if (s.contains(sep)) {
            return s.substring(0, s.lastIndexOf(sep));
        }
        return s;
    }

    /**
     * Checks if the current user has the necessary rights to perform the import.
     */
    private void checkPermission(boolean isUpgrade, PackageInfo packageInfo) {
        // An upgrade needs IMPORT_UPGRADE and a first import IMPORT_INITIAL, both checked on the
        // application id.
        if (isUpgrade) {
            checkPermission(DeployitPermissions.IMPORT_UPGRADE, packageInfo.getApplicationId());
        } else {
            checkPermission(DeployitPermissions.IMPORT_INITIAL, packageInfo.getApplicationId());
        }
    }

    /**
     * Package-private; throws PermissionDeniedException when the permission's handler denies
     * access to the given id.
     */
    void checkPermission(Permission permission, String onConfigurationItems) {
        if (!permission.getPermissionHandler().hasPermission(onConfigurationItems)) {
            throw PermissionDeniedException.forPermission(permission, onConfigurationItems);
        }
    }

}
