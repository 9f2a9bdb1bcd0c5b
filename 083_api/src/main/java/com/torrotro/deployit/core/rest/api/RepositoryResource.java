/*
 * Exposes the configuration item repository as a service that checks permissions before every
 * change and turns each change into a command published on the event bus, instead of writing to
 * the repository directly. Writes check EDIT_REPO on the target ids, validate the items, check
 * READ on every newly linked item, then publish one create, update, move, copy, rename or delete
 * command stamped with the caller's name and roles. After publishing, most writes read the stored
 * items back so the caller sees what the listeners persisted. Artifact uploads are streamed into a
 * temporary work directory whose lifetime is bound to WorkDirTemplate.cleanOnFinally. Artifacts
 * given only a file URI are resolved through the artifact resolver registry before being enriched.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.rest.resteasy.WorkDirTemplate;
import com.torrotro.deployit.core.rest.resteasy.Workdir;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.engine.api.RepositoryService;
import com.torrotro.deployit.engine.api.RoleService;
import com.torrotro.deployit.engine.api.dto.ArtifactAndData;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.spi.artifact.resolution.ResolvedArtifactFile;
import com.torrotro.deployit.engine.spi.command.CopyCiCommand;
import com.torrotro.deployit.engine.spi.command.CreateCisCommand;
import com.torrotro.deployit.engine.spi.command.DeleteCiCommand;
import com.torrotro.deployit.engine.spi.command.DeleteCisCommand;
import com.torrotro.deployit.engine.spi.command.MoveCiCommand;
import com.torrotro.deployit.engine.spi.command.RenameCiCommand;
import com.torrotro.deployit.engine.spi.command.RepositoryBaseCommand;
import com.torrotro.deployit.engine.spi.command.UpdateCiCommand;
import com.torrotro.deployit.engine.spi.command.UpdateCisCommand;
import com.torrotro.deployit.engine.spi.command.util.Update;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.event.EventBusHolder;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.io.ArtifactFileUtils;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.plugin.api.udm.artifact.FolderArtifact;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.repository.WorkDirFactory;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.deployit.service.validation.Validator;
import com.torrotro.deployit.util.TFiles;
import com.torrotro.overthere.local.LocalFile;
import com.torrotro.xldeploy.packager.SourceArtifactEnricher;
import com.torrotro.xldeploy.packager.StreamFile;
import com.torrotro.xlplatform.artifact.resolution.ArtifactResolverRegistry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import nl.javadude.t2bus.event.strategy.ThrowingRuntimeExceptionHandlerStrategy;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.deployit.checks.Checks.checkTrue;
import static com.torrotro.deployit.security.permission.PlatformPermissions.EDIT_REPO;
import static com.torrotro.deployit.security.permission.PlatformPermissions.READ;
import static java.util.stream.Collectors.toList;

public class RepositoryResource extends AbstractSecuredResource implements RepositoryService {
    /**
     * Shared filter for batch reads: an id passes only when the READ permission handler grants it
     * for the current caller.
     */
    public static final Predicate<String> canRead = input -> PlatformPermissions.READ.getPermissionHandler().hasPermission(input);
    /**
     * Types an item may be converted between on update; with an empty list, as the short
     * constructor supplies, every type change is rejected.
     */
    public final List<Type> allowedConvertibleTypes;
    private final com.torrotro.deployit.repository.RepositoryService repositoryService;
    private final Validator validator;
    private final RoleService roleService;
    private final WorkDirFactory workDirFactory;
    /**
     * Enriches source artifacts from either their uploaded file or a stream over their resolved
     * file URI.
     */
    private SourceArtifactEnricher sourceArtifactEnricher;

    /**
     * Size in bytes of the buffer used to copy uploaded artifact data; it is read on every upload,
     * so an unset value fails there when it is unboxed.
     */
    @Value("#{serverConfiguration.uploadFileBufferSize}")
    private Integer uploadFileBufferSize;

    public RepositoryResource(com.torrotro.deployit.repository.RepositoryService repositoryService,
                              Validator validator,
                              RoleService roleService,
                              WorkDirFactory workDirFactory,
                              SourceArtifactEnricher sourceArtifactEnricher) {
        // Delegates with an empty convertible-type list, so items built this way can never change
        // type on update.
        this(repositoryService, validator, roleService, workDirFactory, sourceArtifactEnricher, Collections.emptyList());
    }

    public RepositoryResource(com.torrotro.deployit.repository.RepositoryService repositoryService,
                              Validator validator,
                              RoleService roleService,
                              WorkDirFactory workDirFactory,
                              SourceArtifactEnricher sourceArtifactEnricher, List<Type> allowedConvertibleTypes) {
        this.repositoryService = repositoryService;
        this.validator = validator;
        this.roleService = roleService;
        this.workDirFactory = workDirFactory;
        this.sourceArtifactEnricher = sourceArtifactEnricher;
        this.allowedConvertibleTypes = allowedConvertibleTypes;
    }

    @Override
    public ConfigurationItem read(String id) {
        // Throws before any repository access when the caller lacks READ on the id; the item is
        // then read with depth 1.
        checkPermission(READ, id);
        return repositoryService.read(id, 1);
    }

    @Override
    public List<ConfigurationItem> read(final List<String> ids) {
        List<ConfigurationItem> result = new ArrayList<>();
        ids.stream().filter(canRead).forEach(ciId -> {
            try {
                ConfigurationItem entity = repositoryService.read(ciId, 1);
                result.add(entity);
            } catch (NotFoundException nfe) {
                logger.error("No configuration item with ID [{}] exists in the repository", ciId);
                logger.debug("Exception was:", nfe);
            } catch (RuntimeException re) {
                logger.error("Could not read configuration item [{}]", ciId);
                logger.error("Exception was: ", re);
            }
        });
        return result;
    }

    @Override
    public List<ConfigurationItemId> query(Type type, String parent, String ancestor, String namePattern,
                                           DateTime lastModifiedBefore, DateTime lastModifiedAfter, long page,
                                           long resultPerPage) {
        // Same as queryV2 with no id pattern.
        return queryV2(type, parent, ancestor, namePattern, null, lastModifiedBefore,
                lastModifiedAfter, page, resultPerPage);
    }

    @Override
    public List<ConfigurationItemId> queryV2(Type type, String parent, String ancestor, String namePattern,
                                             String idPattern, DateTime lastModifiedBefore, DateTime lastModifiedAfter,
                                             long page, long resultPerPage) {
        // Null dates stay null so that bound is left out; set dates are passed on as
        // GregorianCalendar.
        return list(SearchParametersFactory.createSearchParams(type, page, resultPerPage, parent, ancestor, namePattern, idPattern,
                lastModifiedBefore != null ? lastModifiedBefore.toGregorianCalendar() : null,
                lastModifiedAfter != null ? lastModifiedAfter.toGregorianCalendar() : null, 0));
    }

    @Override
    public List<ConfigurationItemId> candidateValues(String propertyName, String namePattern, long page, long resultPerPage, ConfigurationItem ci) {
        // The work directory is not used by the search; it is only removed again when the search
        // finishes.
        return WorkDirTemplate.cleanOnFinally(workDir -> list(SearchParametersFactory.createSearchParamsForCandidateValues(
                propertyName, namePattern, page, resultPerPage, ci
        )));
    }

    private List<ConfigurationItemId> list(final SearchParameters searchParams) {
        // Lets the READ permission handler adjust the search parameters before the repository is
        // queried, so the listing reflects the caller's READ rights.
        PlatformPermissions.READ.getPermissionHandler().applyPermission(searchParams);
        return repositoryService.list(searchParams).stream().map(DtoReader.ciDataToCiId).collect(toList());
    }

    @Override
    public ConfigurationItem create(String id, ConfigurationItem ci) {
        checkPermission(EDIT_REPO, id);
        // Rejects a body whose id differs from the path id, so permission is never checked on one
        // id while another is written.
        checkArgument(id.equals(ci.getId()), "The Configuration item id is [%s], but the id parameter is [%s]",
                ci.getId(), id);
        return createInternal(ci);
    }

    @Override
    @Workdir(prefix = "artifact")
    public ConfigurationItem create(String id, ArtifactAndData aad) {
        // The upload is written into the work directory, which cleanOnFinally removes after the
        // lambda returns or throws.
        return WorkDirTemplate.<ConfigurationItem>cleanOnFinally(workDir -> {
            checkPermission(EDIT_REPO, id);
            Artifact artifact = aad.getArtifact();
            checkArgument(id.equals(artifact.getId()),
                    "The Configuration item id is [%s], but the id parameter is [%s]",
                    artifact.getId(), id);
            // The artifact gets the freshly written local file before validation, so enrichment
            // and validation see the uploaded content.
            artifact.setFile(readArtifactData(aad, workDir));
            if (artifact instanceof FolderArtifact) {
                // A folder artifact is uploaded as a single file, so it must be an archive path;
                // anything else is rejected before creation.
                checkTrue(TFiles.isArchive(artifact.getFile().getPath()), "Folder artifact [%s] is not a valid ZIP archive", artifact.getFile().getName());
            }
            return createInternal(artifact);
        });
    }

    /**
     * Shared tail of the single-item creates: resolve the artifact, validate, check links,
     * publish, then read back.
     */
    private ConfigurationItem createInternal(ConfigurationItem ci) {
        // Artifacts are resolved and enriched first so that validation sees their computed
        // properties.
        if (ci instanceof SourceArtifact) {
            handleArtifact((SourceArtifact) ci);
        }

        validator.validateCi(ci);

        // Type-hint messages do not abort the create; they are attached to the returned item at
        // the end.
        List<ValidationMessage> validationMessages = validator.validateTypeHint(ci);

        // checks if user can read linked cis
        List<String> ids = new ArrayList<>();
        // No existing item is passed, so every link counts as new and needs READ; no other ids
        // share this transaction.
        checkReadAccessOnRelations(null, ci, ids, Collections.emptySet());
        if (!ids.isEmpty()) {
            throw new PermissionDeniedException("Permission READ is not granted on the following linked CIs: " + ids);
        }

        // The command carries the item plus every nested child found through its CI properties,
        // each once.
        Set<ConfigurationItem> ciSet = new CiCollector(Collections.singletonList(ci)).collect();
        publishCommand(new CreateCisCommand(new ArrayList<ConfigurationItem>(ciSet)));

        // Reads the stored version rather than returning the input, so properties set by the
        // command listeners are visible.
        ConfigurationItem configurationItem = repositoryService.read(ci.getId(), 1);
        configurationItem.get$validationMessages().addAll(validationMessages);
        return configurationItem;
    }

    /**
     * Exactly one source must be present: a non-blank fileUri or a real or resolved file; both or
     * neither fails the checks.
     */
    private void handleArtifact(SourceArtifact artifact) {
        boolean hasFileUri = StringUtils.isNotBlank(artifact.getFileUri());
        boolean hasUploadedFile = ArtifactFileUtils.hasRealOrResolvedFile(artifact);
        Checks.checkTrue(hasFileUri || hasUploadedFile, "Artifacts need to have either a %s set or an uploaded file", "fileUri");
        Checks.checkTrue(!hasFileUri || !hasUploadedFile, "Artifacts must not have both a %s set and an uploaded file", "fileUri");

        if (hasUploadedFile) {
            sourceArtifactEnricher.enrichArtifact(artifact);
        } else {
            // Both the resolved file and its stream are closed by try-with-resources, even when
            // enrichment throws.
            try (ResolvedArtifactFile resolve = ArtifactResolverRegistry.resolve(artifact)) {
                try (InputStream is = resolve.openStream()) {
                    sourceArtifactEnricher.enrichArtifact(artifact, new StreamFile(resolve.getFileName(), is));
                    // Points the artifact at a local file named after the resolved file name,
                    // which is set only after enrichment from the stream succeeds.
                    artifact.setFile(LocalFile.valueOf(new File(resolve.getFileName())));
                }
            } catch (IOException e) {
                String message = "Could not resolve Artifact data for [" + artifact.getId() + "] from [" + artifact.getFileUri() + "]";
                logger.error(message, e);
                // The IOException is logged with its cause but the thrown exception carries only
                // the message.
                throw new DeployitException(message);
            }
        }
    }

    /**
     * Returns the property value of a possibly absent item, cast without checks to whatever type
     * the caller expects.
     */
    private <T> T getOrNull(ConfigurationItem ci, PropertyDescriptor pd) {
        if (ci == null) return null;
        return (T) pd.get(ci);
    }

    /**
     * Adds to nonReadIdAggregator the id of every non-containment link on updatedCi that is new
     * compared with existingCi, not being written in the same batch, and not readable by the
     * caller; a null existingCi makes every link new.
     */
    private void checkReadAccessOnRelations(ConfigurationItem existingCi, ConfigurationItem updatedCi, List<String> nonReadIdAggregator, Set<String> otherCiIdsInTransaction) {
        Collection<PropertyDescriptor> propertyDescriptors = updatedCi.getType().getDescriptor().getPropertyDescriptors();

        for (PropertyDescriptor propertyDescriptor : propertyDescriptors) {
            // Containment properties point at a parent, not at a linked item, so they are skipped.
            if (propertyDescriptor.isAsContainment()) {
                continue;
            }
            // Only single and collection CI links are checked; every other property kind falls
            // through the switch.
            switch (propertyDescriptor.getKind()) {
                case CI:
                    ConfigurationItem linkedCi = (ConfigurationItem) propertyDescriptor.get(updatedCi);
                    if (linkedCi == null) {
                        continue;
                    }
                    String id = linkedCi.getId();
                    // check if the relation did not change
                    // or if the linked CI is in the same transaction
                    // or if the permission check passed

                    ConfigurationItem existingLinkedCi = getOrNull(existingCi, propertyDescriptor);

                    // For example, an update that keeps a link to an id the caller cannot read
                    // still passes, because the previous value has the same id.
                    if ((existingLinkedCi != null && existingLinkedCi.getId().equals(id)) ||
                            otherCiIdsInTransaction.contains(id) ||
                            hasPermission(PlatformPermissions.READ, id)) {
                        continue;
                    }

                    nonReadIdAggregator.add(id);
                    break;
                case SET_OF_CI:
                case LIST_OF_CI:
                    Collection<ConfigurationItem> cis = (Collection<ConfigurationItem>) propertyDescriptor.get(updatedCi);
                    Collection<ConfigurationItem> existingCis = (Collection<ConfigurationItem>) getOrNull(existingCi, propertyDescriptor);
                    // Ids of the links already stored; with no existing item the list stays empty,
                    // so every member needs one of the other two exemptions.
                    Collection<String> existingLinkedCiIds = existingCis == null ?
                            new ArrayList<>() :
                            existingCis.stream()
                                    .map(ConfigurationItem::getId)
                                    .collect(Collectors.toList());

                    for (ConfigurationItem configurationItem : cis) {
                        // Null members are skipped; a member is reported only when it fails all
                        // three exemptions.
                        if (configurationItem != null &&
                                !existingLinkedCiIds.contains(configurationItem.getId()) &&
                                !otherCiIdsInTransaction.contains(configurationItem.getId()) &&
                                !hasPermission(PlatformPermissions.READ, configurationItem.getId())) {
                            nonReadIdAggregator.add(configurationItem.getId());
                        }
                    }
                    break;
            }
        }
    }

    @Override
    @Workdir(prefix = "artifact")
    public List<ConfigurationItem> create(List<ConfigurationItem> cis) {
        return WorkDirTemplate.<List<ConfigurationItem>>cleanOnFinally(workDir -> {
            // Ids of the whole batch, used both to limit permission checks and to exempt links
            // between batch members.
            Set<String> ciIds = cis.stream().map(ConfigurationItem::getId).collect(Collectors.toSet());
            // EDIT_REPO is checked only on batch roots, items whose parent is not in the batch;
            // for a batch of Infrastructure/h and Infrastructure/h/c only Infrastructure/h is
            // checked. An id with no slash makes parentId throw.
            ciIds.stream()
                    .filter(ciId -> !ciIds.contains(parentId(ciId)))
                    .forEach(id -> checkPermission(EDIT_REPO, id));

            validator.validateCis(cis);

            List<String> ids = new ArrayList<>();
            // Every item is checked before anything is published, and the denied ids of all items
            // are reported in one exception.
            for (ConfigurationItem ci : cis) {
                if (ci instanceof SourceArtifact) {
                    handleArtifact((SourceArtifact) ci);
                }
                // Passing the batch ids lets an item link to another item created in the same call
                // without READ on it.
                checkReadAccessOnRelations(null, ci, ids, ciIds);
            }
            if (!ids.isEmpty()) {
                throw new PermissionDeniedException("Permission READ is not granted on the following linked CIs: " + ids);
            }
            Set<ConfigurationItem> ciSet = new CiCollector(cis).collect();
            RepositoryBaseCommand event = new CreateCisCommand(new ArrayList<ConfigurationItem>(ciSet));
            publishCommand(event);
            // Returns the stored versions in the order of the input list.
            return reloadEntities(cis);
        });
    }

    @Override
    public ConfigurationItem update(String id, ConfigurationItem ci) {
        // Same permission and id-match rules as the single-item create.
        checkPermission(EDIT_REPO, id);
        checkArgument(id.equals(ci.getId()), "The Configuration item id is [%s], but the id parameter is [%s]",
                ci.getId(), id);
        return updateInternal(ci);
    }

    @Override
    @Workdir(prefix = "artifact")
    public ConfigurationItem update(String id, ArtifactAndData aad) {
        return WorkDirTemplate.<ConfigurationItem>cleanOnFinally(workDir -> {
            checkPermission(EDIT_REPO, id);
            checkArgument(id.equals(aad.getArtifact().getId()),
                    "The Configuration item id is [%s], but the id parameter is [%s]",
                    aad.getArtifact().getId(), id);

            // The uploaded data replaces the artifact's file before the shared update path runs.
            aad.getArtifact().setFile(readArtifactData(aad, workDir));

            return updateInternal(aad.getArtifact());
        });
    }

    /**
     * Validates, compares against the stored item, checks new links, publishes one update command
     * and returns the re-read item with type-hint messages attached.
     */
    private ConfigurationItem updateInternal(ConfigurationItem ci) {
        validator.validateCi(ci);

        List<ValidationMessage> validationMessages = validator.validateTypeHint(ci);

        // The previous version is needed for the file URI rule, the type-change rule, link
        // exemptions and the command itself.
        ConfigurationItem previous = repositoryService.read(ci.getId(), false);

        checkArgument(isFileUriNotChanged(ci, previous), "File URIs cannot be updated. If you want to change the file URI, create a new CI for the artifact. (https://docs.example/xl-deploy/how-to/add-an-externally-stored-artifact-to-a-package.html#changing-the-uri-of-a-deployable-artifact)");
        checkIfConvertibleType(ci, previous);

        // checks if user can read linked cis
        List<String> ids = new ArrayList<>();
        // Passing the previous item means only links added by this update need READ.
        checkReadAccessOnRelations(previous, ci, ids, Collections.emptySet());
        if (!ids.isEmpty()) {
            throw new PermissionDeniedException("Permission READ is not granted on the following linked CIs: " + ids);
        }
        // The command carries both versions so its listeners can apply the difference.
        publishCommand(new UpdateCiCommand(previous, ci));

        ConfigurationItem configurationItem = repositoryService.read(ci.getId(), 1, null, false);
        configurationItem.get$validationMessages().addAll(validationMessages);
        return configurationItem;
    }

    /**
     * True when either item is not a source artifact, or the new file URI is null, or it equals
     * the stored one. For example, stored "a" with new null or "a" gives true; new "b" gives
     * false.
     */
    private boolean isFileUriNotChanged(ConfigurationItem ci, ConfigurationItem previous) {
        if (ci instanceof SourceArtifact && previous instanceof SourceArtifact)
            return ((SourceArtifact) ci).getFileUri() == null || ((SourceArtifact) ci).getFileUri().equals(((SourceArtifact) previous).getFileUri());
        else
            return true; //if ci being updated is not a SourceArtifact, we don't care about fileUri
    }

    /**
     * Unchanged types always pass. A change passes only when some allowed type is a supertype of
     * both the old and the new type; otherwise an argument check fails naming both types.
     */
    private void checkIfConvertibleType(ConfigurationItem ci, ConfigurationItem previous) {
        if (!previous.getType().equals(ci.getType())) {
            Predicate<Type> instanceOfAllowedType = type -> previous.getType().instanceOf(type) && ci.getType().instanceOf(type);
            checkArgument(allowedConvertibleTypes.stream().anyMatch(instanceOfAllowedType),
                    "Type of the Configuration Item cannot be changed from [%s] to [%s]", previous.getType(), ci.getType());
        }
    }

    /**
     * Batch-update filter that decides, per item, whether the caller may write it, using the
     * nearest stored item in the batch or the top batch item for new subtrees.
     */
    private class MultiUpdatePermissionCheck implements Predicate<ConfigurationItem> {
        private final Set<String> ciIds;
        private final Set<String> existingIds;
        private final Set<String> canNotEdit;

        /**
         * Caches EDIT_REPO answers per id, since many new items in one subtree end at the same top
         * id.
         */
        private final Map<String, Boolean> permissionCache = new HashMap<>();

        private MultiUpdatePermissionCheck(Set<String> ciIds, Set<String> existingIds) {
            this.ciIds = ciIds;
            this.existingIds = existingIds;
            // Computed once: the stored ids in the batch that the caller may not edit.
            this.canNotEdit = this.existingIds.stream().filter(ciId -> !hasPermission(EDIT_REPO, ciId)).collect(Collectors.toSet());
        }

        /**
         * Climbs from the item towards the root while the parent is also in the batch. With batch
         * ids A/x, A/x/y and A/x/y/z and only A/x stored, A/x/y/z climbs to A/x, where the parent
         * A is outside the batch, and the cached EDIT_REPO answer for A/x decides.
         */
        public boolean test(ConfigurationItem configurationItem) {

            String id = configurationItem.getId();
            String currentId = id;

            // we need to detect the furthest existing parent in the repository and use its permission to determine if children can be created if needed
            while (ciIds.contains(parentId(currentId))) {
                // A stored item the caller cannot edit blocks itself and, through this climb,
                // everything below it in the batch.
                if (canNotEdit.contains(currentId)) {
                    return false;
                }
                if (existingIds.contains(currentId)) {
                    // parent exists and we can edit it, so we can create this element
                    return true;
                }
                currentId = parentId(currentId);
            }

            // check permission on furthest existing element
            return permissionCache.computeIfAbsent(currentId, specificId -> hasPermission(EDIT_REPO, specificId));
        }

    }

    /**
     * Creates or updates a batch in one command. Items failing the EDIT_REPO filter or changing
     * their file URI are left out silently; a type change that is not allowed or unreadable new
     * links make the whole call fail.
     */
    public List<ConfigurationItem> update(List<ConfigurationItem> cis) {
        List<Update> updates = new ArrayList<>();

        Set<String> ciIds = cis.stream().map(ConfigurationItem::getId).collect(Collectors.toSet());
        // Splits the batch into stored items, which become updates, and new items, which become
        // creates inside the same command.
        Set<String> existingIds = ciIds.stream().filter(repositoryService::exists).collect(Collectors.toSet());
        List<String> aggregator = new ArrayList<>();
        // Streams evaluate per element, so the second filter runs only for items that passed the
        // permission filter, and only those add an Update.
        Collection<ConfigurationItem> filteredCis = cis.stream()
                .filter(new MultiUpdatePermissionCheck(ciIds, existingIds))
                .filter(configurationItem -> {
                    if (existingIds.contains(configurationItem.getId())) {
                        ConfigurationItem previous = repositoryService.read(configurationItem.getId(), 1, null, false);
                        // A changed file URI drops the item here instead of throwing, unlike the
                        // single-item update.
                        if (!isFileUriNotChanged(configurationItem, previous)) return false;
                        checkIfConvertibleType(configurationItem, previous);
                        // Denied link ids from all items are gathered in the shared aggregator and
                        // reported together after the stream ends.
                        checkReadAccessOnRelations(previous, configurationItem, aggregator, ciIds);
                        updates.add(new Update(previous, configurationItem));
                    } else {
                        checkReadAccessOnRelations(null, configurationItem, aggregator, ciIds);
                        // A null previous version marks the entry as a new item.
                        updates.add(new Update(null, configurationItem));
                    }
                    return true;
                }).collect(Collectors.toList());

        // Nothing is published when any link is denied, even though Update entries were already
        // built.
        if (!aggregator.isEmpty()) {
            throw new PermissionDeniedException("Permission READ is not granted on the following linked CIs: " + aggregator);
        }
        UpdateCisCommand command = new UpdateCisCommand(updates);
        publishCommand(command);

        // Returns the stored versions of the items that passed both filters, in input order.
        return reloadEntities(filteredCis);
    }

    @Override
    public ConfigurationItem move(String id, String targetId) {
        // Both the source and the destination need EDIT_REPO.
        checkPermission(EDIT_REPO, id);
        checkPermission(EDIT_REPO, targetId);
        // The root is the first path segment, so Applications/a can move to Applications/b but not
        // to Environments/b.
        String idRoot = id.split("/")[0];
        String targetRoot = targetId.split("/")[0];
        checkArgument(idRoot.equals(targetRoot), "Cannot move ci [%s] to [%s] because that is outside of the root where it is stored.", id, targetId);
        publishCommand(new MoveCiCommand(id, targetId));
        // Reading the new location also needs READ on it.
        return read(targetId);
    }

    @Override
    public ConfigurationItem copy(String id, String targetId) {
        checkPermission(EDIT_REPO, id);
        checkPermission(EDIT_REPO, targetId);
        String idRoot = id.split("/")[0];
        String targetRoot = targetId.split("/")[0];
        checkArgument(idRoot.equals(targetRoot), "Cannot copy ci [%s] to [%s] because that is outside of the root where it is stored.", id, targetId);
        // The source type is read before publishing and sent with the command; this read also
        // requires READ on the source.
        publishCommand(new CopyCiCommand(id, targetId, read(id).getType()));
        return read(targetId);
    }

    @Override
    public ConfigurationItem rename(String id, String targetName) {
        checkPermission(EDIT_REPO, id);
        publishCommand(new RenameCiCommand(id, targetName, read(id).getType()));
        // The new id keeps the parent path: renaming Environments/dev to test gives
        // Environments/test.
        String targetId = parentId(id) + '/' + targetName;
        return read(targetId);
    }

    /**
     * Everything before the last slash, so Applications/app/1.0 gives Applications/app; an id
     * without a slash makes substring throw.
     */
    private String parentId(String id) {
        return id.substring(0, id.lastIndexOf('/'));
    }

    @Override
    public List<ConfigurationItem> validate(List<ConfigurationItem> cis) {
        // Runs validation only and returns the same list; nothing is published or stored.
        validator.validateCis(cis);
        return cis;
    }

    @Override
    public void delete(String id) {
        checkDeletePermission(id);
        publishCommand(new DeleteCiCommand(id));
    }

    @Override
    public void deleteList(List<String> ids) {
        // Every id is checked before the single delete command is published, so one refusal
        // publishes nothing.
        ids.forEach(this::checkDeletePermission);
        publishCommand(new DeleteCisCommand(ids));
    }

    /**
     * Single place where delete permission is decided, used by both delete methods.
     */
    protected void checkDeletePermission(String id) {
        checkPermission(EDIT_REPO, id);
    }

    @Override
    public Boolean exists(String id) {
        // Answers without any permission check.
        return repositoryService.exists(id);
    }

    /**
     * Reloads the latest version of a collection of ConfigurationItems, keeping the order of the collection.
     *
     * @param cis collection of ConfigurationItems.
     */
    private List<ConfigurationItem> reloadEntities(Collection<ConfigurationItem> cis) {
        // Each item is read again with depth 1, one repository read per item.
        return cis.stream()
                .map(ConfigurationItem::getId)
                .map(id -> repositoryService.read(id, 1))
                .collect(toList());
    }

    /**
     * Copies the upload into a new file named after the client's filename inside the work
     * directory and returns that file.
     */
    private LocalFile readArtifactData(ArtifactAndData aad, WorkDir workDir) {
        checkArgument(aad.getFilename() != null, "The filename for the artifact should not be null");
        LocalFile localFile = workDir.newFile(aad.getFilename());
        // Both streams are closed whether the copy succeeds or fails.
        try (OutputStream outputStream = localFile.getOutputStream();
             InputStream inputStream = aad.getDataInputStream()) {

            copy(inputStream, outputStream);
        } catch (IOException e) {
            String message = "Could not write Artifact data for [" + aad.getArtifact().getId() + "] to [" + localFile + "]";
            logger.error(message, e);
            // Write failures are logged with their cause and rethrown with only the message.
            throw new DeployitException(message);
        }
        return localFile;
    }

    /**
     * Stamps the command with the authenticated user name and that user's current roles, then
     * publishes it on the event bus with a ThrowingRuntimeExceptionHandlerStrategy.
     */
    private void publishCommand(RepositoryBaseCommand event) {
        List<String> roles = roleService.listMyRoles();
        event.setSecurityContext(Permissions.getAuthenticatedUserName(), roles);
        EventBusHolder.publish(event, new ThrowingRuntimeExceptionHandlerStrategy());
    }

    /**
     * Expands the items given to it into those items plus all nested children reachable through CI
     * properties, so a create command also stores the children.
     */
    static class CiCollector {
        private Collection<? extends ConfigurationItem> cis;

        public CiCollector(Collection<? extends ConfigurationItem> cis) {
            this.cis = cis;
        }

        /**
         * collect - Given a list of ConfigurationItems and its nested children, returns new list containing the top level
         * items and children nested ConfigurationItems.
         */
        public Set<ConfigurationItem> collect() {
            // A HashSet, so an item reached along several paths appears once, judged by the items'
            // equals and hashCode.
            Set<ConfigurationItem> collector = new HashSet<>();
            collectNestedCis(cis, collector);
            return collector;
        }

        private Set<ConfigurationItem> collectNestedCis(Collection<? extends ConfigurationItem> cis, Set<ConfigurationItem> collector) {
            for (ConfigurationItem ci : cis) {

                // Each item is added before its properties are walked, then every child found is
                // walked in turn.
                collector.add(ci);

                for (PropertyDescriptor property : ci.getType().getDescriptor().getPropertyDescriptors()) {
                    PropertyKind kind = property.getKind();
                    if (kind == PropertyKind.SET_OF_CI || kind == PropertyKind.LIST_OF_CI) {
                        @SuppressWarnings("unchecked")
                        Collection<ConfigurationItem> children = getChildren(ci, property);
                        collectNestedCis(children, collector);
                    } else if (kind == PropertyKind.CI) {
                        // A single CI property yields its value only when that value points back
                        // to this item through a containment property.
                        Collection<ConfigurationItem> children = getChildrenForCI(ci, property);
                        collectNestedCis(children, collector);
                    }
                }
            }
            return collector;
        }

        /**
         * Returns an empty list or a list with one element, so it can feed the same recursion as
         * collection properties.
         */
        private Collection<ConfigurationItem> getChildrenForCI(ConfigurationItem parent, PropertyDescriptor property) {
            ConfigurationItem ci = (ConfigurationItem) property.get(parent);
            List<ConfigurationItem> children = new ArrayList<>();
            if (ci != null && isChild(ci, parent)) {
                children.add(ci);
            }
            return children;
        }

        @SuppressWarnings("unchecked")
        private Collection<ConfigurationItem> getChildren(ConfigurationItem parent, PropertyDescriptor property) {
            Collection<ConfigurationItem> references = (Collection<ConfigurationItem>) property.get(parent);
            // Members of a containment collection are children by definition; members of other
            // collections count only when they point back to the parent.
            if (property.isAsContainment()) {
                return references;
            } else {
                List<ConfigurationItem> children = new ArrayList<>();
                for (ConfigurationItem ci : references) {
                    if (isChild(ci, parent)) {
                        children.add(ci);
                    }
                }
                return children;
            }
        }

        // a ci is called a child if it has a containment property with the parent ci
        private boolean isChild(ConfigurationItem ci, ConfigurationItem parent) {
            for (PropertyDescriptor property : ci.getType().getDescriptor().getPropertyDescriptors()) {
                PropertyKind kind = property.getKind();
                // Uses equals on the parent, so a separate instance that compares equal to the
                // parent also counts.
                if (kind == PropertyKind.CI && property.isAsContainment() && parent.equals(property.get(ci))) {
                    return true;
                }
            }
            return false;
        }
    }

    private void copy(InputStream from, OutputStream to) throws IOException {
        // A read of -1 ends the copy; each chunk writes only the bytes actually read, so a short
        // final read leaves no stale buffer bytes.
        byte[] buf = new byte[uploadFileBufferSize];
        int bytesRead;
        while ((bytesRead = from.read(buf)) != -1) {
            to.write(buf, 0, bytesRead);
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(RepositoryResource.class);
}
