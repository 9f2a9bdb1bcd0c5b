/*
 * Exposes the repository operations behind RepositoryService, checking the caller's permission on
 * the id before delegating to the injected repository service. Creates and updates are not written
 * directly. Each item is validated, wrapped in a command that carries the authenticated user name
 * and roles, and published on the event bus. The stored item is then read back, so the response
 * reflects what was persisted. Artifact uploads first write the posted bytes into a work directory
 * supplied by WorkDirTemplate, then check the file, then join the same create or update path.
 * Batch reads, batch updates and queries drop items the caller lacks rights on instead of failing.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;
import com.google.common.io.OutputSupplier;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.rest.resteasy.WorkDirTemplate;
import com.torrotro.deployit.core.rest.resteasy.Workdir;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.engine.api.RepositoryService;
import com.torrotro.deployit.engine.api.RoleService;
import com.torrotro.deployit.engine.api.dto.ArtifactAndData;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.replacer.Placeholders;
import com.torrotro.deployit.engine.spi.command.CreateCiCommand;
import com.torrotro.deployit.engine.spi.command.CreateCisCommand;
import com.torrotro.deployit.engine.spi.command.RepositoryBaseCommand;
import com.torrotro.deployit.engine.spi.command.UpdateCiCommand;
import com.torrotro.deployit.engine.spi.command.UpdateCisCommand;
import com.torrotro.deployit.engine.spi.command.util.Update;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.event.EventBusHolder;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.plugin.api.udm.artifact.FolderArtifact;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.deployit.repository.ConfigurationItemData;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.deployit.service.replacement.MustachePlaceholderScanner;
import com.torrotro.deployit.service.replacement.PlaceholderScanningFailedException;
import com.torrotro.deployit.service.validation.Validator;
import com.torrotro.deployit.util.TFiles;
import com.torrotro.overthere.local.LocalFile;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.List;

import nl.javadude.t2bus.event.strategy.ThrowingRuntimeExceptionHandlerStrategy;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class RepositoryResource extends AbstractSecuredResource implements RepositoryService {

    private static final Logger logger = LoggerFactory.getLogger(RepositoryResource.class);

    /**
     * Keeps only ids the caller may READ. read(List) uses it to filter requested ids before any
     * lookup.
     */
    public static final Predicate<String> canRead = new Predicate<String>() {
        @Override
        public boolean apply(String input) {
            return PlatformPermissions.READ.getPermissionHandler().hasPermission(input);
        }
    };

    /**
     * query uses this to filter search results by READ permission on each result's id.
     */
    public static final Predicate<ConfigurationItemData> hasReadRight = new Predicate<ConfigurationItemData>() {
        @Override
        public boolean apply(ConfigurationItemData input) {
            return PlatformPermissions.READ.getPermissionHandler().hasPermission(input.getId());
        }
    };

    /**
     * update(List) uses this to drop items without EDIT_REPO permission silently, rather than
     * rejecting the whole batch.
     */
    public static final Predicate<ConfigurationItem> canEdit = new Predicate<ConfigurationItem>() {
        @Override
        public boolean apply(com.torrotro.deployit.plugin.api.udm.ConfigurationItem input) {
            return PlatformPermissions.EDIT_REPO.getPermissionHandler().hasPermission(input.getId());
        }
    };

    @Autowired
    private com.torrotro.deployit.repository.RepositoryService repositoryService;

    @Autowired
    private Validator validator;

    @Autowired
    private RoleService roleService;

    /**
     * Permission is checked on the path id, and the body's id must equal it. This prevents a body
     * from creating an item under an id other than the one that was authorized.
     */
    public ConfigurationItem create(final String id, ConfigurationItem ci) {
        checkPermission(PlatformPermissions.EDIT_REPO, id);
        Checks.checkArgument(id.equals(ci.getId()), "The Configuration item id is [%s], but the id parameter is [%s]", ci.getId(), id);
        return createInternal(ci);
    }

    /**
     * All checks run inside the callback so they can use the work directory. The data must be
     * written to disk first, because the folder and placeholder checks inspect the stored file.
     */
    @Workdir
    public ConfigurationItem create(final String id, final ArtifactAndData aad) {
        return WorkDirTemplate.cleanOnFinally(new WorkDirTemplate.Callback<ConfigurationItem>() {
            @Override
            public ConfigurationItem doWithWorkdir(WorkDir workDir) {
                checkPermission(PlatformPermissions.EDIT_REPO, id);
                Artifact artifact = aad.getArtifact();
                Checks.checkArgument(id.equals(artifact.getId()), "The Configuration item id is [%s], but the id parameter is [%s]", artifact.getId(), id);
                // The file has to be attached before the checks below, since TFiles.isArchive
                // reads its path.
                artifact.setFile(readArtifactData(aad, workDir));
                if (artifact instanceof FolderArtifact) {
                    Checks.checkTrue(TFiles.isArchive(artifact.getFile().getPath()), "Folder artifact [%s] is not a valid ZIP archive", artifact.getFile().getName());
                }
                if (artifact instanceof SourceArtifact) {
                    SourceArtifact sourceArtifact = (SourceArtifact) artifact;
                    // Any runtime failure while scanning is turned into a
                    // PlaceholderScanningFailedException carrying the artifact id.
                    try {
                        Placeholders.scanPlaceholders(sourceArtifact, new MustachePlaceholderScanner());
                    } catch (RuntimeException re) {
                        PlaceholderScanningFailedException.throwException(artifact.getId(), re);
                    }
                }

                return createInternal(artifact);
            }
        });
    }

    /**
     * Creates a file in the work directory under the client-supplied filename and streams the
     * uploaded data into it. A null filename is rejected up front. A write IOException becomes a
     * DeployitException naming the artifact id and target file.
     */
    private static LocalFile readArtifactData(final ArtifactAndData aad, WorkDir workDir) {
        Checks.checkArgument(aad.getFilename() != null, "The filename for the artifact should not be null");
        final LocalFile localFile = workDir.newFile(aad.getFilename());
        try {
            ByteStreams.write(aad.getData(), new OutputSupplier<OutputStream>() {
                @Override
                public OutputStream getOutput() throws java.io.IOException {
                    return localFile.getOutputStream();
                }
            });
        } catch (IOException e) {
            throw new DeployitException("Could not write Artifact data for [" + aad.getArtifact().getId() + "] to [" + localFile + "]");
        }
        return localFile;
    }

    /**
     * Every id is permission-checked before anything is validated or published. One id the caller
     * may not edit therefore stops the batch before any command is sent.
     */
    public List<ConfigurationItem> create(List<ConfigurationItem> cis) {
        List<String> transform = Lists.transform(cis, new Function<ConfigurationItem, String>() {
            @Override
            public String apply(com.torrotro.deployit.plugin.api.udm.ConfigurationItem from) {
                return from.getId();
            }
        });
        for (String s : transform) {
            checkPermission(PlatformPermissions.EDIT_REPO, s);
        }

        return createInternal(cis);
    }

    public ConfigurationItem read(String id) {
        checkPermission(PlatformPermissions.READ, id);
        return repositoryService.read(id);
    }

    /**
     * Ids without READ permission are skipped, and an id whose read throws is logged and skipped.
     * The result can be shorter than the input; it keeps the input order of the ids that succeed.
     */
    public List<ConfigurationItem> read(List<String> ids) {
        List<com.torrotro.deployit.plugin.api.udm.ConfigurationItem> result = Lists.newArrayList();
        Collection<String> datas = Collections2.filter(ids, canRead);
        for (String data : datas) {
            try {
                ConfigurationItem entity = repositoryService.read(data);
                result.add(entity);
            } catch (RuntimeException re) {
                logger.error("Could not read configuration item [{}]", data);
                logger.error("Exception was: ", re);
            }
        }

        return result;
    }

    /**
     * The root is the text before the first "/". For example, "Applications/a/b" may move to
     * "Applications/c/b", but not to "Environments/b", because "Applications" differs from
     * "Environments".
     */
    public ConfigurationItem move(String id, String newLocation) {
        checkPermission(PlatformPermissions.EDIT_REPO, id);
        Splitter splitter = Splitter.on("/");
        Checks.checkArgument(getFirst(splitter.split(id)).equals(getFirst(splitter.split(newLocation))), "Cannot move ci [%s] to [%s] because that is outside of the root where it is stored.", id, newLocation);
        repositoryService.move(id, newLocation);
        // Goes through read(String), so the caller also needs READ permission on the new location.
        return read(newLocation);
    }

    /**
     * Splitter.split always yields at least one element, even for an empty string, so next() has a
     * value here.
     */
    private String getFirst(Iterable<String> iterable) {
        return iterable.iterator().next();
    }

    /**
     * Applies the same same-root rule as move. The copy is returned through read(String), which
     * checks READ permission on the new id.
     */
    public ConfigurationItem copy(String id, String newLocation) {
        checkPermission(PlatformPermissions.EDIT_REPO, id);
        Splitter splitter = Splitter.on("/");
        Checks.checkArgument(getFirst(splitter.split(id)).equals(getFirst(splitter.split(newLocation))), "Cannot move ci [%s] to [%s] because that is outside of the root where it is stored.", id, newLocation);
        repositoryService.copy(id, newLocation);
        return read(newLocation);
    }

    public ConfigurationItem rename(String id, String newName) {
        checkPermission(PlatformPermissions.EDIT_REPO, id);
        repositoryService.rename(id, newName);
        // Rebuilds the id by replacing the last path segment. For example, "Applications/app/1.0"
        // renamed to "2.0" gives "Applications/app/2.0". For an id without "/", lastIndexOf
        // returns -1, the prefix is empty and the new name alone is read.
        return repositoryService.read(id.substring(0, id.lastIndexOf('/') + 1) + newName);
    }

    public List<ConfigurationItemId> query(Type type, String parent, String namePattern, DateTime lastModifiedBefore, DateTime lastModifiedAfter, long page, long resultPerPage) {
        // The before date goes through the factory and the after date is set separately. Either
        // date may be null, which passes null on.
        SearchParameters searchParam = SearchParameterFactory.createSearchParam(type, page, resultPerPage, parent, namePattern, lastModifiedBefore != null ? lastModifiedBefore.toGregorianCalendar() : null)
                .setAfter(lastModifiedAfter != null ? lastModifiedAfter.toGregorianCalendar() : null);
        // Permission filtering is applied to whatever list returns, so the result can hold fewer
        // than resultPerPage entries.
        FluentIterable<ConfigurationItemId> filter = FluentIterable.from(repositoryService.list(searchParam))
                .filter(hasReadRight)
                .transform(DtoReader.ciDataToCiId);

        // Copying forces the lazy FluentIterable, so the permission checks and DTO conversion run
        // now, not when the caller iterates.
        return Lists.newArrayList(filter);
    }


    /**
     * Only validates: no permission check and nothing is stored. The same list instance is
     * returned.
     */
    public List<ConfigurationItem> validate(List<ConfigurationItem> cis) {
        validator.validateCis(cis);
        return cis;
    }

    public ConfigurationItem update(String id, ConfigurationItem ci) {
        checkPermission(PlatformPermissions.EDIT_REPO, id);
        Checks.checkArgument(id.equals(ci.getId()), "The Configuration item id is [%s], but the id parameter is [%s]", ci.getId(), id);
        return updateInternal(ci);
    }

    @Workdir
    public ConfigurationItem update(final String id, final ArtifactAndData aad) {
        return WorkDirTemplate.cleanOnFinally(new WorkDirTemplate.Callback<ConfigurationItem>() {
            @Override
            public ConfigurationItem doWithWorkdir(WorkDir workDir) {
                checkPermission(PlatformPermissions.EDIT_REPO, id);
                Checks.checkArgument(id.equals(aad.getArtifact().getId()), "The Configuration item id is [%s], but the id parameter is [%s]", aad.getArtifact().getId(), id);
                // As in create, the file is attached before the checks that read it.
                aad.getArtifact().setFile(readArtifactData(aad, workDir));
                Artifact artifact = aad.getArtifact();
                if (artifact instanceof FolderArtifact) {
                    Checks.checkTrue(TFiles.isArchive(artifact.getFile().getPath()), "Folder artifact [%s] is not a valid ZIP archive", artifact.getFile().getName());
                }
                if (artifact instanceof SourceArtifact) {
                    SourceArtifact sourceArtifact = (SourceArtifact) artifact;
                    try {
                        Placeholders.scanPlaceholders(sourceArtifact, new MustachePlaceholderScanner());
                    } catch (RuntimeException re) {
                        PlaceholderScanningFailedException.throwException(artifact.getId(), re);
                    }
                }
                return updateInternal(aad.getArtifact());
            }
        });
    }

    public List<ConfigurationItem> update(List<ConfigurationItem> configurationItems) {
        // Collections2.filter returns a live view that is iterated twice, here and in the reload.
        // canEdit is evaluated again each time.
        Collection<ConfigurationItem> filter = Collections2.filter(configurationItems, canEdit);

        List<Update> updates = Lists.newArrayList();
        for (ConfigurationItem configurationItem : filter) {
            // Existing items are paired with their stored state, read with the second argument
            // false. New ids get a null previous, so this batch can also create items.
            if (repositoryService.exists(configurationItem.getId())) {
                ConfigurationItem previous = repositoryService.read(configurationItem.getId(), false);
                updates.add(new Update(previous, configurationItem));
            } else {
                updates.add(new Update(null, configurationItem));
            }
        }
        UpdateCisCommand command = new UpdateCisCommand(updates);
        publishCommand(command);
        // Only the items that passed the edit filter are reloaded and returned.
        return reloadEntityAndCreateSuccessResponse(filter);
    }


    public void delete(String id) {
        checkDeletePermission(id);
        repositoryService.delete(id);
    }

    /**
     * Protected, so a subclass can override which permission delete requires.
     */
    protected void checkDeletePermission(String id) {
        checkPermission(PlatformPermissions.EDIT_REPO, id);
    }

    /**
     * No permission check is made here.
     */
    public Boolean exists(String id) {
        return repositoryService.exists(id);
    }

    /**
     * Validation runs before publishing, so an invalid item never reaches the event bus. The item
     * is then read back by id.
     */
    private ConfigurationItem createInternal(com.torrotro.deployit.plugin.api.udm.ConfigurationItem ci) {
        validator.validateCi(ci);
        publishCommand(new CreateCiCommand(ci));
        return repositoryService.read(ci.getId());
    }

    private List<com.torrotro.deployit.plugin.api.udm.ConfigurationItem> createInternal(List<ConfigurationItem> cis) {
        validator.validateCis(cis);
        RepositoryBaseCommand event = new CreateCisCommand(cis);
        publishCommand(event);
        return reloadEntityAndCreateSuccessResponse(cis);
    }

    /**
     * Attaches the current user name and role list to the command before publishing, so handlers
     * receive who issued it.
     */
    private void publishCommand(RepositoryBaseCommand event) {
        List<String> roles = roleService.listMyRoles();
        event.setSecurityContext(Permissions.getAuthenticatedUserName(), roles);
        EventBusHolder.publish(event, new ThrowingRuntimeExceptionHandlerStrategy());
    }

    /**
     * Reads each item back by id, in input order, straight from the repository service without a
     * permission check.
     */
    private List<ConfigurationItem> reloadEntityAndCreateSuccessResponse(Collection<ConfigurationItem> cis) {
        List<ConfigurationItem> reloaded = Lists.newArrayList();
        for (ConfigurationItem ci : cis) {
            ConfigurationItem reloadedCi = repositoryService.read(ci.getId());
            reloaded.add(reloadedCi);
        }
        return reloaded;
    }

    /**
     * The stored state is read before the command is published, so the command carries both the
     * before and after versions.
     */
    private ConfigurationItem updateInternal(ConfigurationItem ci) {
        validator.validateCi(ci);
        ConfigurationItem previous = repositoryService.read(ci.getId(), false);
        publishCommand(new UpdateCiCommand(previous, ci));
        return repositoryService.read(ci.getId());
    }


}
